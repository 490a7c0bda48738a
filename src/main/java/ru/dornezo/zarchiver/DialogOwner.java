package ru.dornezo.zarchiver;

import java.util.ArrayList;

import app.dialogs.BaseDialog;

/**
 * A screen's list of its open dialogs.
 */
public final class DialogOwner
{
	public final ArrayList<BaseDialog> dialogs = new ArrayList<>();
}
