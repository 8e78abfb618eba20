/*
 * Effect from returns and returnsWith; conditionable through inherited implies.
 */
package app.contract;

import kotlin.SinceKotlin;

@ExperimentalContractApi
@kotlin.internal.ContractsDsl
@SinceKotlin(version = "1.3")
public interface ReturnsEffect extends ConditionalEffect {
}
