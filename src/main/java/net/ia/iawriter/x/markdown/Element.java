/*
 * Records a matched text range with a priority and its pending replacements; elements sort by
 * start offset, then by priority when starts are equal.
 */
package net.ia.iawriter.x.markdown;

import java.util.ArrayList;

class Element implements Comparable<Element> {
	int mStart;
	int mEnd;
	private int mPriority;
	ArrayList<TextReplace> mChanges;
	boolean mHandlesInlineMarkdown;

	Element(int priority, int s, int e, boolean hasInline) {
		mChanges = new ArrayList<>();
		mPriority = priority;
		mStart = s;
		mEnd = e;
		mHandlesInlineMarkdown = hasInline;
	}

	void registerChange(int from, int to, String replace) {
		mChanges.add(new TextReplace(from, to, replace));
	}

	@Override
	public int compareTo(Element to) {
		if (to.mStart == mStart)
			return mPriority - to.mPriority;
		return mStart - to.mStart;
	}
}
