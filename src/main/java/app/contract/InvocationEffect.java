/*
 * Effect returned by callsInPlace, describing how a lambda runs.
 */
package app.contract;

import kotlin.SinceKotlin;

@ExperimentalContractApi
@kotlin.internal.ContractsDsl
@SinceKotlin(version = "1.3")
public interface InvocationEffect extends ContractEffect {
}
