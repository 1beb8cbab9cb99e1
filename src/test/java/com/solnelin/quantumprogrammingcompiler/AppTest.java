package com.solnelin.quantumprogrammingcompiler;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each test starts the app as a new process would: the static state of an earlier test is dropped
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshProcess() throws Exception {
        InputActivity.currentInputUri = null;
        GlobalVar.retryConnection = true;
        // Back to index 0, because RunTest makes the run swap it.
        GlobalVar.resetServer();
        // FileProvider keeps its roots in a static cache, which outlives the files dir of an earlier test
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
