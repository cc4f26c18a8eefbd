/*
 * Settings page with a text box and a send button. A click trims the text, ignores it when empty,
 * and sends it in a background FeedbackTask whose callback reports success or failure in the
 * result line.
 */
package com.quadera.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.lite.R;
import com.quadera.android.task.BackgroundTask;
import com.quadera.android.ws.FeedbackTask;

/**
 * Settings page 9: the feedback text is sent with FeedbackTask and its answer is shown.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {
	private EditText feedbackEdit;
	private TextView resultText;
	private View sendButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_feedback, container, false);
		feedbackEdit = (EditText) view.findViewById(R.id.edtFeedback);
		resultText = (TextView) view.findViewById(R.id.txtFeedbackResult);
		sendButton = view.findViewById(R.id.btnFeedbackSend);
		sendButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		String text = feedbackEdit.getText().toString().trim();
		// Text that is only whitespace is dropped silently, with no message shown.
		if (text.length() == 0) {
			return;
		}
		// Disabling the button blocks a second send while one runs. Both callback paths enable it
		// again, and only success clears the text, so failed feedback stays in the box and can be
		// sent again as typed.
		sendButton.setEnabled(false);
		resultText.setText("");
		new FeedbackTask(App.getWsClient(), new BackgroundTask.ResultCallback<String>() {
			@Override
			public void onResult(String result) {
				resultText.setText(R.string.settings_feedback_sent);
				feedbackEdit.setText("");
				sendButton.setEnabled(true);
			}

			@Override
			public void onError(Exception e) {
				resultText.setText(R.string.settings_feedback_failed);
				sendButton.setEnabled(true);
			}
		}, text, getActivity()).execute();
	}
}
