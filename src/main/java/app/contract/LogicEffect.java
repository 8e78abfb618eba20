/*
 * Effect produced by ConditionalEffect.implies; declares no members itself.
 */
package app.contract;

import kotlin.SinceKotlin;

@ExperimentalContractApi
@kotlin.internal.ContractsDsl
@SinceKotlin(version = "1.3")
public interface LogicEffect extends ContractEffect {
}
