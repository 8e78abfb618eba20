// Stands in for recyclerview-animators' SlideInDownAnimator (jp.wasabeef:recyclerview-animators).
package jp.wasabeef.recyclerview.animators;

public class SlideInDownAnimator extends BaseItemAnimator {
}
