package net.ia.iawriter.x.markdown;

import static org.junit.Assert.assertEquals;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The rules by which a line naming a file brings that file into the preview and the exports. */
@RunWith(RobolectricTestRunner.class)
public class ContentBlocksTest {

    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();

    private void write(String path, String text) throws Exception {
        File file = new File(app.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private String resolve(String text) {
        return app.mMarkdownParser.resolveContentBlocks(text, new FileInfo("documents", "/", "Main.md"));
    }

    @Test
    public void textFilesComeInRelativeToTheIncludingFileAndNeverTwiceOnOneChain() throws Exception {
        write("Main.md", "x");
        write("sub/Part.md", "Part\n/Leaf.txt\n/Main.md");
        write("sub/Leaf.txt", "Leaf\r\n/Part.md");
        // Part's own includes resolve in sub/; Leaf's /Part.md and every /Main.md are on the chain and
        // stay out, as does a missing file; the second /sub/Part.md is a sibling and comes in again.
        assertEquals("Top\r\n\r\nPart\nLeaf\n\n\n\n\n\n\nEnd\n\n\n\n\nPart\nLeaf\n\n\n\n\n\n",
                resolve("Top\r\n\r\n/sub/Part.md\nEnd\n/Main.md\n/missing.md\n/sub/Part.md"));
    }

    @Test
    public void theLineBreaksAfterTheLastLineStay() {
        assertEquals("# Title\n\nlast\n\n", resolve("# Title\n\nlast\n\n"));
    }

    @Test
    public void csvBecomesATableWithTheGuessedSeparatorAndSourceCodeAFence() throws Exception {
        write("a.csv", "x,y\n\" 1,5 \",\t\n,\n3,4");
        write("b.csv", "p\tq\n1;2\t3\n");
        write("c.rb", "puts 1");
        // a.csv: commas outnumber tabs outside quotes; the blank row goes, blank cells become &nbsp;.
        // b.csv: tabs outnumber semicolons. An unknown type leaves a blank line; images stay remote.
        assertEquals("\nx | y |\n---- | ---- | \n 1,5  | &nbsp; | \n3 | 4 | \n[Caption]\n\n"
                + "\n\np | q |\n---- | ---- | \n1;2 | 3 | \n\n"
                + "\n```ruby\nputs 1\n\n```\n"
                + "\n\n"
                + "\n![](https://x.org/i.png)\n"
                + "\n![](https://x.org/i.png)\n",
                resolve("/a.csv \"Caption\"\n/b.csv\n/c.rb\n/c.unknownext\nhttps://x.org/i.png\n/https://x.org/i.png 'c'"));
    }
}
