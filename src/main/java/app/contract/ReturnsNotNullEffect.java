/*
 * Effect from returnsNotNull; gains implies through ConditionalEffect.
 */
package app.contract;

import kotlin.SinceKotlin;

@ExperimentalContractApi
@kotlin.internal.ContractsDsl
@SinceKotlin(version = "1.3")
public interface ReturnsNotNullEffect extends ConditionalEffect {
}
