/*
 * Shows an AlertDialog inside a DialogFragment, built from values kept in the fragment's arguments
 * Bundle, so the text, items, icon and theme are read again whenever the dialog is recreated.
 * AlertDialogBuilder stores those values under string keys. It writes listeners into static fields
 * of the outer class, and create() does not copy them into the fragment. onCreateDialog reads the
 * keys back and attaches the static listeners to an AlertDialog.Builder. onDismiss calls the
 * dismiss listener and then nulls all seven listeners. Because the listeners are static, every
 * instance shares them, and the last builder to set one decides which listener a dialog gets.
 */
package app.client.library.addon.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment
{
	/**
	 * Each setter returns this for chaining. Text and resource values go into the Bundle, while
	 * listeners are assigned to the outer static fields at the moment the setter is called, not at
	 * create().
	 */
	public static class AlertDialogBuilder
	{
		private final Bundle arguments;
		private final Context context;
		/**
		 * Holds one of three states: 0 means setCancelable was never called, 1 means cancelable
		 * and 2 means not cancelable. create() reads it.
		 */
		private int cancelable = 0;

		public AlertDialogBuilder(Context context)
		{
			this(context, 0);
		}

		public AlertDialogBuilder(Context context, int theme)
		{
			// Used only to turn string and array resource ids into text when a setter is called;
			// the Bundle stores the resolved CharSequence, not the id.
			this.context = context.getApplicationContext();
			arguments = new Bundle();
			arguments.putInt("theme", theme);
		}

		public AlertDialogBuilder setMessage(int stringId)
		{
			return setMessage(context.getText(stringId));
		}

		public AlertDialogBuilder setMessage(CharSequence message)
		{
			arguments.putCharSequence("message", message);

			return this;
		}

		public AlertDialogBuilder setMultiChoiceItems(int arrayId, boolean[] checkedItems, OnMultiChoiceClickListener listener)
		{
			return setMultiChoiceItems(context.getResources().getTextArray(arrayId), checkedItems, listener);
		}

		public AlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, OnMultiChoiceClickListener listener)
		{
			arguments.putCharSequenceArray("multiChoiceItems", items);
			// addMultiChoiceItems shows the list only when both arrays are present and equal in
			// length; for example, 3 items with 2 flags show no list at all.
			arguments.putBooleanArray("checkedItems", checkedItems);
			
			multiChoiceListener = listener;

			return this;
		}

		/**
		 * The text-only button overloads leave the static listener as it is, so the button gets
		 * whatever the field holds when onCreateDialog runs, which is null after a dismiss.
		 */
		public AlertDialogBuilder setNegativeButton(int stringId)
		{
			return setNegativeButton(context.getText(stringId));
		}

		public AlertDialogBuilder setNegativeButton(CharSequence text)
		{
			arguments.putCharSequence("negative", text);

			return this;
		}

		public AlertDialogBuilder setNegativeButton(CharSequence text, OnClickListener listener)
		{
			arguments.putCharSequence("negative", text);

			negativeListener = listener;

			return this;
		}

		public AlertDialogBuilder setNeutralButton(int stringId)
		{
			return setNeutralButton(context.getText(stringId));
		}

		public AlertDialogBuilder setNeutralButton(CharSequence text)
		{
			arguments.putCharSequence("neutral", text);

			return this;
		}

		public AlertDialogBuilder setNeutralButton(int stringId, OnClickListener listener)
		{
			return setNeutralButton(context.getText(stringId), listener);
		}

		public AlertDialogBuilder setNeutralButton(CharSequence text, OnClickListener listener)
		{
			arguments.putCharSequence("neutral", text);

			neutralListener = listener;

			return this;
		}

		public AlertDialogBuilder setPositiveButton(int stringId)
		{
			return setPositiveButton(context.getText(stringId));
		}

		public AlertDialogBuilder setPositiveButton(CharSequence text)
		{
			arguments.putCharSequence("positive", text);

			return this;
		}

		public AlertDialogBuilder setPositiveButton(int stringId, OnClickListener listener)
		{
			return setPositiveButton(context.getText(stringId), listener);
		}

		public AlertDialogBuilder setPositiveButton(CharSequence text, OnClickListener listener)
		{
			arguments.putCharSequence("positive", text);

			positiveListener = listener;

			return this;
		}

		public AlertDialogBuilder setSingleChoiceItems(int arrayId, int checkedItem, OnClickListener listener)
		{
			return setSingleChoiceItems(context.getResources().getTextArray(arrayId), checkedItem, listener);
		}

		public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener)
		{
			arguments.putCharSequenceArray("singleChoiceItems", items);
			// checkedItem is passed through unchecked; AlertDialog.Builder treats -1 as no item
			// checked.
			arguments.putInt("checkedItem", checkedItem);
			
			singleChoiceListener = listener;

			return this;
		}

		public AlertDialogBuilder setTitle(int stringId)
		{
			arguments.putCharSequence("title", context.getText(stringId));

			return this;
		}

		public AlertDialogBuilder setTitle(CharSequence title)
		{
			arguments.putCharSequence("title", title);
			return this;
		}

		public AlertDialogFragment create()
		{
			AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

			alertDialogFragment.setArguments(arguments);

			// A value of 0 leaves the DialogFragment's own cancelable default untouched.
			if (cancelable != 0)
			{
				alertDialogFragment.setCancelable(cancelable == 1);
			}

			return alertDialogFragment;
		}

		public AlertDialogBuilder setCancelable(boolean cancelable)
		{
			this.cancelable = (cancelable ? 1 : 2);

			return this;
		}

		public AlertDialogBuilder setIcon(int resId)
		{
			arguments.putInt("icon", resId);

			return this;
		}

		public AlertDialogBuilder setInverseBackgroundForced(boolean useInverseBackground)
		{
			// Uses the same 0/1/2 encoding as cancelable. onCreateDialog applies it only when the
			// value is non-zero, so an unset key (getInt returns 0) keeps the builder default.
			arguments.putInt("inverseBackground", useInverseBackground ? 1 : 2);

			return this;
		}

		public AlertDialogBuilder setOnCancelListener(OnCancelListener listener)
		{
			cancelListener = listener;

			return this;
		}

		public AlertDialogBuilder setOnDismissListener(OnDismissListener listener)
		{
			dismissListener = listener;

			return this;
		}
		
		/**
		 * Each call creates a new fragment from the current arguments. commitAllowingStateLoss
		 * avoids an exception when this runs after the state is saved, but the add can then be
		 * lost if the activity state is restored.
		 */
		public void show(FragmentManager manager, String tag)
		{
			FragmentTransaction transaction = manager.beginTransaction();
			
			transaction.add(create(), tag);
			transaction.commitAllowingStateLoss();
		}
		
		/**
		 * Commits the caller's transaction here, so the caller must not commit it a second time.
		 */
		public void show(FragmentTransaction transaction, String tag)
		{
			transaction.add(create(), tag);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Shared by every fragment and builder. Builder setters write them, onCreateDialog, onCancel
	 * and onDismiss read them, and onDismiss nulls them.
	 */
	private static OnClickListener negativeListener;
	private static OnClickListener neutralListener;
	private static OnClickListener positiveListener;
	private static OnCancelListener cancelListener;
	private static OnDismissListener dismissListener;
	private static OnClickListener singleChoiceListener;
	private static OnMultiChoiceClickListener multiChoiceListener;

	private void addMultiChoiceItems(AlertDialog.Builder builder)
	{
		Bundle bundle = getArguments();

		CharSequence[] items = bundle.getCharSequenceArray("multiChoiceItems");

		boolean[] checkedItems = bundle.getBooleanArray("checkedItems");

		if ((items == null) || (checkedItems == null) || (items.length != checkedItems.length))
		{
			return;
		}

		builder.setMultiChoiceItems(items, checkedItems, multiChoiceListener);
	}

	private void addNegativeButton(AlertDialog.Builder builder)
	{
		Bundle bundle = getArguments();

		CharSequence text = bundle.getCharSequence("negative");

		if (text == null)
		{
			return;
		}

		builder.setNegativeButton(text, negativeListener);
	}

	private void addNeutralButton(AlertDialog.Builder builder)
	{
		Bundle bundle = getArguments();

		CharSequence text = bundle.getCharSequence("neutral");

		if (text == null)
		{
			return;
		}

		builder.setNeutralButton(text, neutralListener);
	}

	private void addPositiveButton(AlertDialog.Builder builder)
	{
		Bundle bundle = getArguments();

		CharSequence text = bundle.getCharSequence("positive");

		if (text == null)
		{
			return;
		}

		builder.setPositiveButton(text, positiveListener);
	}

	private void addSingleChoiceItems(AlertDialog.Builder builder)
	{
		Bundle bundle = getArguments();

		CharSequence[] items = bundle.getCharSequenceArray("singleChoiceItems");

		// When the key is absent, getInt returns 0, but that value goes unused because the method
		// returns early when there are no items.
		int checkedItem = bundle.getInt("checkedItem");

		if (items == null)
		{
			return;
		}

		builder.setSingleChoiceItems(items, checkedItem, singleChoiceListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);

		// The listener is read at cancel time, so it is whichever one a builder set most recently.
		if (cancelListener != null)
		{
			cancelListener.onCancel(dialog);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();

		// Always present, because both builder constructors store a theme, 0 included.
		int theme = bundle.getInt("theme");

		// Uses the given theme, or the PickerHelper theme of the activity when it is 0.
		AlertDialog.Builder builder = new AlertDialog.Builder(PickerHelper.getTheme(getActivity()), theme);

		CharSequence title = bundle.getCharSequence("title");

		if (title != null)
		{
			builder.setTitle(title);
		}

		CharSequence message = bundle.getCharSequence("message");

		if (message != null)
		{
			builder.setMessage(message);
		}

		// A value of 0 means no icon was set, so resource id 0 can never be applied.
		int icon = bundle.getInt("icon", 0);

		if (icon != 0)
		{
			builder.setIcon(icon);
		}

		int inverseBackground = bundle.getInt("inverseBackground");

		if (inverseBackground != 0)
		{
			builder.setInverseBackgroundForced(inverseBackground == 1);
		}

		// Each helper adds its part only if its key is in the arguments, so any combination set on
		// the builder shows up in the dialog.
		addMultiChoiceItems(builder);
		addSingleChoiceItems(builder);

		addPositiveButton(builder);
		addNegativeButton(builder);
		addNeutralButton(builder);

		return builder.create();
	}

	/**
	 * Listeners are cleared after the dismiss callback, except during a configuration change. The
	 * next dialog must set them again through its builder.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		if ((getActivity() != null) && getActivity().isChangingConfigurations())
		{
			return;
		}

		// Runs before the fields are cleared, so while the dismiss listener runs the other
		// listeners are still set.
		if (dismissListener != null)
		{
			dismissListener.onDismiss(dialog);
		}

		negativeListener = null;
		neutralListener = null;
		positiveListener = null;
		cancelListener = null;
		dismissListener = null;
		singleChoiceListener = null;
		multiChoiceListener = null;
	}
}
