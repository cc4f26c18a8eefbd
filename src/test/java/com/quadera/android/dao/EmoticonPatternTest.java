package com.quadera.android.dao;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quadera.android.AppConstants;
import com.quadera.android.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * AppConstants.EMOTICON_PATTERN against the emoticons the chat's panel offers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmoticonPatternTest {

    @Test
    public void everyEmoticonOfThePanelIsOneMatch() {
        for (String emoticon : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.chat_emoticons)) {
            assertTrue(emoticon, AppConstants.EMOTICON_PATTERN.matcher(emoticon).matches());
        }
    }
}
