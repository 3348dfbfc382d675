/*
 * Runs Main end to end on a temporary file holding a two-statement program, once through the
 * interpreter and once with -c through the compiler, and checks what each prints.
 */
import static org.junit.Assert.assertEquals;
import static parser.Output.listing;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parser.Output;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String source() throws Exception {
        File file = folder.newFile("program.txt");
        Files.writeString(file.toPath(), "x := 4;\nprintln x * 3 - 2;\n");
        return file.getPath();
    }

    @Test
    public void runsAFile() throws Throwable {
        String file = source();
        // With x = 4, x * 3 - 2 is 12 - 2 = 10.
        assertEquals("10\n", Output.capture(() -> Main.main(new String[] {file})));
    }

    @Test
    public void compilesAFile() throws Throwable {
        String file = source();
        assertEquals(listing("push", "4", "st", "0", "ld", "0", "push", "3", "mul", "push", "2", "sub", "prln"),
                Output.capture(() -> Main.main(new String[] {"-c", file})));
    }
}
