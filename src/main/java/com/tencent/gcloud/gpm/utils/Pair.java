/*
 * An immutable pair of two values of possibly different types; either may be null.
 */
package com.tencent.gcloud.gpm.utils;

/**
 * Two values returned together.
 */
public class Pair<L, R>
{
	private final L mLeft;
	private final R mRight;

	public Pair(L left, R right)
	{
		mLeft = left;
		mRight = right;
	}

	public L getLeft()
	{
		return mLeft;
	}

	public R getRight()
	{
		return mRight;
	}
}
