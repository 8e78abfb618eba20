// Stands in for recyclerview-animators' FadeInAnimator (jp.wasabeef:recyclerview-animators).
package jp.wasabeef.recyclerview.animators;

public class FadeInAnimator extends BaseItemAnimator {
}
