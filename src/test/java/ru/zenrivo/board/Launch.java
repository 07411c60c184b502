package ru.zenrivo.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, `mvn -q test -Dtest=Launch`: the host's part only. It starts the stub server,
 * launches MainActivity from the manifest with native graphics, lets it load, prints the texts on
 * the screen and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void launch() throws Exception {
        Ui ui = Ui.online(null);
        ui.await(() -> ui.shows("Пример · не продаётся") || ui.shows("Не удалось"));
        Ui.pass(Duration.ofSeconds(1));
        Thread.sleep(1000);
        Ui.pass(Duration.ofSeconds(1));
        System.out.println(ui.screen());
        View root = ui.activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/launch.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
    }
}
