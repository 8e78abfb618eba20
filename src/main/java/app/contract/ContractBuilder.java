/*
 * Builder for declaring function contracts. Its methods create effects for returning normally,
 * returning a given value, returning non-null, or calling a lambda in place with a given
 * InvocationKind.
 */
package app.contract;

import kotlin.Function;
import kotlin.SinceKotlin;
import kotlin.contracts.InvocationKind;

@ExperimentalContractApi
@kotlin.internal.ContractsDsl
@SinceKotlin(version = "1.3")
public interface ContractBuilder {
    @org.jetbrains.annotations.NotNull
    @kotlin.internal.ContractsDsl
    public ReturnsEffect returns();

    @org.jetbrains.annotations.NotNull
    @kotlin.internal.ContractsDsl
    public ReturnsEffect returnsWith(@org.jetbrains.annotations.Nullable Object value);

    @org.jetbrains.annotations.NotNull
    @kotlin.internal.ContractsDsl
    public ReturnsNotNullEffect returnsNotNull();

    @org.jetbrains.annotations.NotNull
    @kotlin.internal.ContractsDsl
    public <R> InvocationEffect callsInPlace(@org.jetbrains.annotations.NotNull Function<? extends R> lambda, @org.jetbrains.annotations.NotNull InvocationKind kind);

    // Default-argument bridge: bit 2 of mask means kind was omitted
    final class ContractBuilderDefaults {
        /**
         * Used when callsInPlace is called without kind: a set mask bit substitutes
         * InvocationKind.UNKNOWN for the passed kind, and a non-null marker, which signals a super
         * call, throws.
         */
        public static InvocationEffect callsInPlace(ContractBuilder builder, Function lambda, InvocationKind kind, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: callsInPlace");
            }
            return builder.callsInPlace(lambda, (mask & 2) != 0 ? InvocationKind.UNKNOWN : kind);
        }
    }
}
