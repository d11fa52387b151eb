package com.alrara.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

/***
 * Fragment task that works only in Activity or Fragment that implements special interface
 * startFrom()
 * 
 * @param <T> - must be implemented interface and not Fragment or Activity as real class!!!!!!
 */
public abstract class AsyncFragmentTask<T> {

	/**
	 * The message is kept in the arguments so onCreateDialog() can rebuild the dialog after the
	 * activity is recreated.
	 */
	private static final String MESSAGE_ARG = "MESSAGE_ARG";
	
	@SuppressWarnings("unused")

	private boolean calledFromFragment; // instead of checking if targetFragment==null, because it can be also called from MainActivity
	private BgDialogFragment dialogFragment;
	private Class<T> interfaceClass;

	
	protected void onRunCancelled() {
		// do nothing by default - override to do something
	}
	
	protected void updateProgressMessage(CharSequence message) {
		if (dialogFragment != null) dialogFragment.updateProgressMessage(message);
	}
	
	public void startFromActivity(FragmentManager fragmentManager, Class<T> interfaceClass, CharSequence message) {
		calledFromFragment = false;
		createDialogFragment(interfaceClass, message);
		// The tag is the subclass name, so two running tasks of the same subclass share one tag.
		dialogFragment.show(fragmentManager, this.getClass().getName());
	}
	
	@SuppressWarnings("UnnecessaryLocalVariable")
	public void startFromFragment(T fragment, CharSequence message) {
		final Class<T> fragmentClass;
		final Fragment targetFragment;
		calledFromFragment = true;
		// Unchecked cast from the runtime class. onAttach() skips its check for this path.
		fragmentClass = (Class<T>) fragment.getClass();
		targetFragment = (Fragment) fragment;
		
		createDialogFragment(fragmentClass, message);
		dialogFragment.setTargetFragment(targetFragment, 0);
		
		FragmentManager fragmentManager = targetFragment.getFragmentManager();
		dialogFragment.show(fragmentManager, this.getClass().getName());
	}
	
	private void createDialogFragment(Class<T> interfaceClass, CharSequence message) {
		this.interfaceClass = interfaceClass;
		dialogFragment = new BgDialogFragment();
		// prevent call onDestroy() in config change and continue in background task
		dialogFragment.setRetainInstance(true);

		Bundle b = new Bundle();
		b.putCharSequence(MESSAGE_ARG, message);
		dialogFragment.setArguments(b);
	}
	
	protected Context getContext() {
		return dialogFragment != null ? dialogFragment.getActivity() : null;
	}

	@SuppressWarnings("UnusedDeclaration")
	@SuppressLint("ValidFragment")
	private class BgDialogFragment extends DialogFragment {
		
		private BgTask task = null;
		/**
		 * Replaced in every onCreateDialog(), so progress updates always go to the dialog
		 * currently shown.
		 */
		ProgressDialog progressDialog;
		private boolean possibleToInteract = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getArguments().getCharSequence(MESSAGE_ARG));
			
			return progressDialog;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
	
			if (!calledFromFragment) {
				if (!interfaceClass.isInstance(activity)) {
					throw new ClassCastException("Activity is not instance of " + interfaceClass.getName());
				}
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			possibleToInteract = true;
			if (task == null) {
				task = new BgTask();
				task.execute();
			} else {
				// task finished while the fragment was paused
				if (task.taskFinished) {
					onTaskFinished();
				}
			}
		}

		@Override
		public void onPause() {
			possibleToInteract = false;
			super.onPause();
		}
		
		@Override
		public void onDestroyView() {
			// workaround for the DialogFragment retainInstance problem
			if (getDialog() != null && getRetainInstance())
	            getDialog().setDismissMessage(null);
	        super.onDestroyView();
	    }

		/**
		 * Called when the user cancels the dialog
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// The user cancelled, by back or an outside touch. onDismiss() then follows and
			// cancels the task.
			AsyncFragmentTask.this.onRunCancelled();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// cancel(false) does not interrupt runInBackground(); it only keeps onPostExecute()
			// from running. When the task has already finished, the call has no effect.
			if (task != null) task.cancel(false);
		}

		private void onTaskFinished() {
			// dismiss() also triggers onDismiss(), but the task has already finished by then, so
			// the result is still delivered.
			dismiss();

			final Object target;
			if (calledFromFragment) {
				target = getTargetFragment();
			} else {
				target = getActivity();
			}
			
			if (target != null) {
				// unchecked cast, the activity case is verified in onAttach()
				AsyncFragmentTask.this.onRunFinished((T) target);
			}
		}

		/**
		 * Update the message shown to the user while waiting
		 *
		 */
		void updateProgressMessage(CharSequence message) {
			// Messages sent before the first onResume() are dropped because no task exists yet.
			if (task != null) task.updateProgressMessage(message);
		}
		
		private class BgTask extends AsyncTask<Void, CharSequence, Void> {
			
			boolean taskFinished = false;

			@Override
			protected Void doInBackground(Void... params) {
				AsyncFragmentTask.this.runInBackground();
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				taskFinished = true;
				if (possibleToInteract) {
					onTaskFinished();
				}
			}

			@Override
			protected void onProgressUpdate(CharSequence... values) {
				// Messages published while paused are dropped, not queued. Only the first value of
				// each publish is shown.
				if (possibleToInteract) {
					progressDialog.setMessage(values[0]);
				}
			}
			
			void updateProgressMessage(CharSequence message) {
				// Safe to call from runInBackground(); AsyncTask delivers the value on the UI
				// thread.
				publishProgress(message);
			}
		}
		
	}
	
	/***
	 * Method that runs in background. If needs to run in UI thread, use handler
	 */
	protected abstract void runInBackground();
	
	/***
	 * This method is called only when the fragment is attached to the Activity/Fragment and is running
	 */
	protected abstract void onRunFinished(T target);
}
