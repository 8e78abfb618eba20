/*
 * Effect that can take a condition through implies, producing a LogicEffect for the contract.
 */
package app.contract;

import kotlin.SinceKotlin;

@ExperimentalContractApi
@kotlin.internal.ContractsDsl
@SinceKotlin(version = "1.3")
public interface ConditionalEffect extends ContractEffect {
    @org.jetbrains.annotations.NotNull
    @ExperimentalContractApi
    @kotlin.internal.ContractsDsl
    public LogicEffect implies(boolean booleanValue);
}
