/*
 * Member-less root type that the contract effect interfaces build on.
 */
package app.contract;

import kotlin.SinceKotlin;

@ExperimentalContractApi
@kotlin.internal.ContractsDsl
@SinceKotlin(version = "1.3")
public interface ContractEffect {
}
