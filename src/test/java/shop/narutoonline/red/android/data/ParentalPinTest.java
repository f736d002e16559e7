/*
 * A fresh DalStorage starts on the default PIN. A PIN with a letter throws INVALID_PIN, five wrong
 * PINs each return false, and the next attempt throws PIN_LOCKED with status 429 and leaves
 * storage locked.
 */
package shop.narutoonline.red.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A malformed PIN is refused outright, and five wrong PINs lock entry for a while. */
@RunWith(RobolectricTestRunner.class)
public class ParentalPinTest {
    @Test
    public void fiveWrongPinsLockEntry() throws Exception {
        DalStorage storage = new DalStorage(RuntimeEnvironment.getApplication());
        assertTrue(storage.isDefaultPin());
        try {
            // The malformed PIN does not count as a wrong try: if it did, the fifth "1234" below
            // would already be refused as locked.
            storage.verifyAndUnlockPin("12a4");
            fail("a PIN must be four digits");
        } catch (DalModels.DalException invalid) {
            assertEquals("INVALID_PIN", invalid.code);
        }
        // Each of these returns false rather than throwing, so only after five counted failures
        // does the lock apply.
        for (int i = 0; i < 5; i++) assertFalse(storage.verifyAndUnlockPin("1234"));
        try {
            storage.verifyAndUnlockPin("0000");
            fail("entry must be locked after five wrong PINs");
        } catch (DalModels.DalException locked) {
            assertEquals("PIN_LOCKED", locked.code);
            assertEquals(429, locked.httpStatus);
        }
        assertFalse(storage.isUnlocked());
    }
}
