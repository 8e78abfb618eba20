package com.bradedex.voltmemomobile.PackCore;

/**
 * All methods here are native and looked up by class, package and name; native code accesses
 * nativeHandle, so that field must keep its name and long type.
 */
public class SpellRecite {
	public native void Initial();

	public native void Dispose();

	public native void Clear();

	public native long GetPnb();

	public native boolean ArrangeData(long pnb, int[] arrayInts,
			int shuffuleSize, int lengthLimit);

	public native boolean CheckChoiceMatch(String selectChoice);

	public native boolean PrepareSpellData(String jsonString);

	public native void ApplyChange();

	public native String[] GetSpellChoices();

	public native int GetRightNoteBookIdx();

	public native String GetRightKanji();

	public native String GetRightExplain();

	public native String GetSpellAnswer();

	public native int DataSize();

	public native void MoveToNextQuestion(boolean isCorrect);

	public native boolean CheckChoices(String[] choicesStringArray);

	// Pointer to the native object, accessed from native code.
	private long nativeHandle;

}
