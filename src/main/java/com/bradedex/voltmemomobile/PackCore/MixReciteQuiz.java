package com.bradedex.voltmemomobile.PackCore;

/**
 * What SentenceRecite and SpellRecite share: a MixRecite session whose answers reach the book on
 * ApplyChange, and the handle that GetPnb gives out.
 */
abstract class MixReciteQuiz {
	protected final MixRecite core = new MixRecite();

	public void Initial() {
		nativeHandle = Handles.put(this);
		core.deferAnswers();
	}

	public void Dispose() {
		Handles.remove(nativeHandle);
		core.Dispose();
	}

	public void Clear() {
		core.Clear();
	}

	public long GetPnb() {
		return nativeHandle;
	}

	public int DataSize() {
		return core.DataSize();
	}

	public void ApplyChange() {
		core.applyChanges();
	}

	// Handle of this session, as GetPnb returns it; it maps back to this object.
	private long nativeHandle;
}
