package com.bradedex.voltmemomobile.PackCore;

/**
 * Every method is implemented natively, so renaming this class, its package or a method breaks the
 * native binding; nativeHandle is the only Java-side state.
 */
public class SentenceRecite {
	public native void Initial();

	public native void Dispose();

	public native void Clear();

	public native long GetPnb();

	public native boolean ArrangeData(long pnb, int[] arrayInts, int shuffuleSize, int lengthLimit);

	public native int DataSize();

	public native boolean PrepareSentenceData(String jsonString);

	public native boolean PrepareQuestion();

	public native void RemoveOneChoice(int selectedChoice, boolean responsePadConfirmed);

	public native void ApplyChange();

	public native String GetQuestionSentence();

	public native String GetQuestionTranslation();

	public native int[] GetSentenceChoices();

	public native int GetRightIdx();

	// Pointer to the native object, accessed from native code.
	private long nativeHandle;

}
