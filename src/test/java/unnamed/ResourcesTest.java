package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

/** The shipped resources, read as the program reads them. */
public class ResourcesTest {

    @Test
    public void labelsAndErrorTextsComeFromTheStringTable() {
        TestHost.device();
        assertEquals("服务条款", SettingsStore.getString(467));
        assertTrue(ErrorMessages.getErrorMessage(602).length() > 0);
        assertTrue(ErrorMessages.getErrorMessage(9401).endsWith("(errorCode=9401)"));
    }
}
