package app.contract;

import kotlin.SinceKotlin;

/**
 * Effect that implies ties to a boolean condition, yielding a LogicEffect.
 */
@ExperimentalContractApi
@kotlin.internal.b_2
@SinceKotlin(version = "1.3")
public interface ConditionalEffect extends ContractEffect {
    @b5.c_2
    @ExperimentalContractApi
    @kotlin.internal.b_2
    public LogicEffect implies(boolean booleanValue);
}
