/*
 * Fragment base with a main-thread coroutine scope and its own Bus. The bus is released when the
 * view is destroyed, but the job is cancelled only when the fragment itself is destroyed, so
 * launched work can outlive a single view.
 */
package com.fennotra.news.view.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fennotra.news.mixin.Bus;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

public class VoxyFragment extends Fragment implements CoroutineScope {
  private final CompletableJob job = JobKt.Job(null);
  private final Bus bus = new Bus();

  @NonNull
  @Override
  public CoroutineContext getCoroutineContext() {
    return Dispatchers.getMain().plus(job);
  }

  public Bus getBus() {
    return bus;
  }

  @Nullable
  public FragmentActivity getLifecycleActivity() {
    return getActivity();
  }

  @Override
  public void onDestroyView() {
    bus.release();
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // A null cause cancels with the default CancellationException.
    job.cancel((java.util.concurrent.CancellationException) null);
    super.onDestroy();
  }
}
