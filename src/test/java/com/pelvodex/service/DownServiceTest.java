package com.pelvodex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;

import com.pelvodex.bean.DownloadItem;

@RunWith(RobolectricTestRunner.class)
public class DownServiceTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer stub;
    private File saveDir;
    private DownService service;
    private DownServiceRunner.PrintingListener listener;

    @Before
    public void setUp()
        throws Exception
    {
        saveDir = folder.newFolder("save");
        service = DownServiceRunner.bind();
        listener = new DownServiceRunner.PrintingListener();
        service.setListener(listener);
    }

    @After
    public void tearDown()
        throws Exception
    {
        if(stub != null)
            stub.stop();
    }

    /**
     * rate is passed to the stub script unchanged: 0 in most tests, and 100000 in the tests that
     * pause or break a download midway.
     */
    private void serve(int rate)
        throws Exception
    {
        stub = new StubServer(folder.newFolder("served"), rate);
    }

    private DownloadItem download(String name)
    {
        DownloadItem item = DownServiceRunner.newItem("http://files.example/" + name, saveDir.getPath());
        service.download(item);
        return item;
    }

    private String await(DownloadItem item)
        throws Exception
    {
        String result = listener.await(item.getId(), 60000L);
        // Cleared so that a second download of the same item waits for its own result.
        listener.results.remove(item.getId());
        return result;
    }

    private byte[] saved(String name)
        throws Exception
    {
        return Files.readAllBytes(new File(saveDir, name).toPath());
    }

    // The stub answers md5.php over https only
    @Test
    public void downloadsFilesInRangesAndChecksMd5()
        throws Exception
    {
        serve(0);
        byte big[] = stub.put("big.apk", 1500000);
        byte small[] = stub.put("small.zip", 20000);
        DownloadItem bigItem = download("big.apk");
        DownloadItem smallItem = download("small.zip");
        assertTrue(await(bigItem).startsWith("finished big.apk"));
        assertTrue(await(smallItem).startsWith("finished small.zip"));
        assertArrayEquals(big, saved("big.apk"));
        assertArrayEquals(small, saved("small.zip"));
        // A finished item must leave no kept positions.
        assertArrayEquals(new long[5], service.recordStore.getPositions("big.apk"));
    }

    @Test
    public void completeFileIsNotFetchedAgainButDamagedOneIs()
        throws Exception
    {
        serve(0);
        byte data[] = stub.put("app.apk", 50000);
        File file = new File(saveDir, "app.apk");
        Files.write(file.toPath(), data);
        // A fixed modification time: finding it unchanged after the download shows that the
        // complete file was not written again.
        file.setLastModified(1000000000000L);
        assertTrue(await(download("app.apk")).startsWith("finished"));
        assertEquals(1000000000000L, file.lastModified());
        // Damages one byte on disk and then restores the array, so data still holds the served
        // bytes that the second download must reproduce.
        data[100]++;
        Files.write(file.toPath(), data);
        data[100]--;
        assertTrue(await(download("app.apk")).startsWith("finished"));
        assertArrayEquals(data, saved("app.apk"));
    }

    @Test
    public void pausedDownloadResumesFromKeptPositions()
        throws Exception
    {
        serve(100000);
        byte data[] = stub.put("slow.apk", 1500000);
        DownloadItem item = download("slow.apk");
        Thread.sleep(1000L);
        service.pause("slow.apk");
        assertEquals("paused slow.apk", await(item));
        long kept[] = service.recordStore.getPositions("slow.apk");
        long keptBytes = 0;
        for(int index = 0; index < 3; index++)
        {
            // The test expects a 1500000-byte file in ranges starting at 0, 500001 and 1000001.
            // Each range must have moved past its start, and the kept bytes are summed.
            long start = index == 0 ? 0 : index * 500000 + 1;
            assertTrue(kept[index] > start);
            keptBytes += kept[index] - start;
        }
        listener.firstLoaded.remove("slow.apk");
        service.download(item);
        assertTrue(await(item).startsWith("finished"));
        // The first progress report after resuming must already count the kept bytes, which shows
        // the run continued instead of starting over.
        assertTrue(((Integer)listener.firstLoaded.get("slow.apk")).intValue() >= keptBytes);
        assertArrayEquals(data, saved("slow.apk"));
    }

    @Test
    public void brokenRangeRestartsFromKeptPosition()
        throws Exception
    {
        serve(100000);
        byte data[] = stub.put("broken.apk", 1500000);
        DownloadItem item = download("broken.apk");
        Thread.sleep(1500L);
        // The stub is down for two seconds midway and then starts again on the same port; the
        // download must still finish with identical bytes.
        stub.stop();
        Thread.sleep(2000L);
        stub.start();
        assertTrue(await(item).startsWith("finished"));
        assertArrayEquals(data, saved("broken.apk"));
    }

    // Each failure is retried, then reported with its type
    @Test
    public void missingFileIsType1WithToast()
        throws Exception
    {
        serve(0);
        assertEquals("failed missing.apk error 1", await(download("missing.apk")));
        // Polls up to 100 times, 50 ms apart, idling the main looper so the posted Toast can
        // appear.
        for(int tries = 0; ShadowToast.getTextOfLatestToast() == null && tries < 100; tries++)
        {
            Thread.sleep(50L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.apk"));
        // With a 404.html present in the served folder, the item must still fail as type 1.
        Files.write(new File(stub.dir, "404.html").toPath(), "gone".getBytes());
        assertEquals("failed missing.apk error 1", await(download("missing.apk")));
    }

    @Test
    public void otherKindOfFileIsType4()
        throws Exception
    {
        serve(0);
        // The .txt suffix is neither .apk nor .zip, the only suffixes checkPath accepts.
        stub.put("notes.txt", 1000);
        assertEquals("failed notes.txt error 4", await(download("notes.txt")));
    }

    @Test
    public void damagedKeptPartIsType2AndForgotten()
        throws Exception
    {
        serve(0);
        stub.put("part.apk", 100000);
        // 50000 zero bytes and a kept position of 50000 for range 0 make the part look downloaded
        // though its content is wrong. The failure must also delete the item's rows.
        Files.write(new File(saveDir, "part.apk").toPath(), new byte[50000]);
        service.recordStore.savePosition("part.apk", 0, 50000L);
        assertEquals("failed part.apk error 2", await(download("part.apk")));
        assertArrayEquals(new long[5], service.recordStore.getPositions("part.apk"));
    }
}
