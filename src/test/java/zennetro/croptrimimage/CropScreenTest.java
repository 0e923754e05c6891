package zennetro.croptrimimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreenTest {

    @Test
    public void loadsTheImageFromMainActivity() throws Exception {
        CropRectangleActivity activity = TestSupport.startCrop(TestSupport.png("a.png", 300, 200, Color.RED));
        Rect whole = TestSupport.cropView(activity).getWholeImageRect();
        assertEquals(300, whole.width());
        assertEquals(200, whole.height());
    }
}
