/*
 * Lets fragment lifecycle work be handed to a separate object. Each hook mirrors a fragment
 * callback and receives the fragment itself, and the delegate also takes a presenter.
 */
package com.belrazo.binder.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public interface FragmentDelegate<T extends Presenter, V extends Fragment> {

	void setPresenter(T presenter);

	void onViewCreated(V fragment, View view, Bundle savedInstanceState);

	void onCreate(V fragment, Bundle savedInstanceState);

	void onDestroyView(V fragment);

	void onDestroy(V fragment);

	void onActivityResult(V fragment, int requestCode, int resultCode, Intent data);
}
