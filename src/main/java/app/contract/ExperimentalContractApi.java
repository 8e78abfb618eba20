package app.contract;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.RequiresOptIn;
import kotlin.SinceKotlin;
import kotlin.annotation.AnnotationRetention;

/**
 * Marks the API of the contracts.
 */
@kotlin.annotation.MustBeDocumented
@kotlin.annotation.Retention(AnnotationRetention.BINARY)
@Documented
@Retention(RetentionPolicy.CLASS)
@RequiresOptIn
@SinceKotlin(version = "1.3")
public @interface ExperimentalContractApi {
}
