package com.alrara.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;

/***
 * Fragment task that works only in Activity or Fragment that implements special interface.
 * start...() and onRunFinished() are called in UI thread, runInBackground() in a background thread.
 * 
 * The task is run by a retained, UI-less fragment added to the FragmentManager.
 * The background task starts in the fragment's first onResume(). When it finishes,
 * the fragment removes itself from the FragmentManager and onRunFinished() is called
 * on the target - immediately if the fragment is resumed, otherwise in its next onResume().
 * 
 * @param <T> - defines target interface
 */
public abstract class AsyncBackgroundFragmentTask<T> {

	@SuppressWarnings("unused")

	private boolean calledFromFragment; // instead of checking if targetFragment==null, because it can be also called from MainActivity
	/**
	 * One fragment per start call; starting again replaces this reference, so getContext() then
	 * follows the newest fragment only.
	 */
	private BgFragment dialogFragment;
	private Class<T> interfaceClass;
	
	/**
	 * The activity must implement interfaceClass, or onAttach() throws ClassCastException once the
	 * transaction runs.
	 */
	public void startFromActivity(FragmentManager fragmentManager, Class<T> interfaceClass) {
		calledFromFragment = false;
		createFragment(interfaceClass);
		
		// The fragment has no view and no tag. commit() is asynchronous, so attaching and the
		// first onResume() happen later.
		fragmentManager.beginTransaction().add(dialogFragment, null).commit();
	}
	
	@SuppressWarnings("unchecked")
	public void startFromFragment(T fragment) {
		calledFromFragment = true;
		// The class comes from the caller's runtime class, and onAttach() skips its check for this
		// path. The argument must also be a Fragment, or the next cast throws.
		Class<T> interfaceClass = (Class<T>) fragment.getClass();
		Fragment f = (Fragment) fragment;
		
		createFragment(interfaceClass);
		// onTaskFinished() reads the caller back from the target fragment.
		dialogFragment.setTargetFragment(f, 0);
		
		FragmentManager fragmentManager = f.getFragmentManager();
		fragmentManager.beginTransaction().add(dialogFragment, null).commit();
	}
	
	private void createFragment(Class<T> interfaceClass) {
		this.interfaceClass = interfaceClass;
		dialogFragment = new BgFragment();
		// prevent call onDestroy() in config change and continue in background task
		dialogFragment.setRetainInstance(true);
	}
	
	/**
	 * Null before any start call, and also while the fragment is detached from an activity.
	 */
	protected Context getContext() {
		return dialogFragment != null ? dialogFragment.getActivity() : null;
	}

	@SuppressWarnings("UnusedDeclaration")
	@SuppressLint("ValidFragment")
	private class BgFragment extends Fragment {
		
		private BgTask task = null;
		/**
		 * True only between onResume() and onPause(). It decides whether onPostExecute() delivers
		 * the result now or leaves it to the next onResume().
		 */
		private boolean possibleToInteract = false;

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
			// The task is null only on the first resume. The retained instance keeps the same task
			// across recreation, so it is never started twice.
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

		private void onTaskFinished() {
			// Removing the fragment first means it is never resumed again, so the result is
			// delivered only once.
			getFragmentManager().beginTransaction().remove(this).commit();
			
			final Object target;
			if (calledFromFragment) {
				target = getTargetFragment();
			} else {
				target = getActivity();
			}
			
			// The result is dropped if the target fragment or activity is gone.
			if (target != null) {
				// unchecked cast, the activity case is verified in onAttach()
				AsyncBackgroundFragmentTask.this.onRunFinished((T) target);
			}
		}
		
		private class BgTask extends AsyncTask<Void, CharSequence, Void> {
			
			boolean taskFinished = false;

			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the AsyncTask worker thread, so it must not touch views.
				AsyncBackgroundFragmentTask.this.runInBackground();
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// remembered so that onResume() can finish the task if the fragment is paused now
				taskFinished = true;
				if (possibleToInteract) {
					onTaskFinished();
				}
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
