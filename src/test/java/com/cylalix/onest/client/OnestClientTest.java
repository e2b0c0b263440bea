/*
 * Exercises OnestClient and OnestUtils with the schema loaded from schema.sql and the object store
 * rooted in a temporary folder. setUp registers areas whose hostAddr is that folder, so buckets
 * become its subfolders. Helpers make seeded random files, download objects into memory, and fake
 * interrupted multipart uploads by driving the store directly and writing progress rows through
 * OnestUtils. The database and folder last for the whole class, so rows and objects one test
 * leaves stay visible to the others.
 */
package com.cylalix.onest.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cylalix.onest.util.Commons;
import com.cylalix.onest.util.JdbcUtils;
import com.onest.client.Onest;
import com.onest.client.OnestClientFactory;
import com.onest.request.InitiateMultipartUploadRequest;
import com.onest.request.UploadPartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of OnestClient and OnestUtils on an in-memory H2 database and a store in a temporary folder.
 */
public class OnestClientTest {
    /**
     * One folder serves every test and is removed after the last one, so the store and all test
     * files live in it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File store;

    @BeforeClass
    public static void setUp() throws Exception {
        // The tables must exist before addArea inserts area settings, so the script runs first.
        JdbcUtils.executeUpdate("RUNSCRIPT FROM 'classpath:schema.sql'", new Object[0]);
        store = tmp.newFolder("store");
        // The tests below show that new OnestClient() works in bucket files, DEFAULT's bucket. A
        // client whose area has no rows ends up in ncet, NCET's bucket.
        addArea("DEFAULT", "files");
        addArea("NCET", "ncet");
    }

    private static void addArea(String areaCode, String bucketName) throws Exception {
        // An area is one row per property. hostAddr is the store folder, so every area's buckets
        // sit side by side in it.
        String[][] props = { { "bucketName", bucketName }, { "isIntraAddr", "true" },
                { "hostAddr", store.getPath() }, { "accessKey", "ak" }, { "secretKey", "sk" } };

        for (String[] prop : props) {
            JdbcUtils.executeUpdate("insert into A_AREA_PLANTFORM_INFO (AREA_CODE, PROP_CODE, PROP_VALUE) values (?,?,?)",
                    new Object[] { areaCode, prop[0], prop[1] });
        }
    }

    private static File file(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes each file's bytes the same from run to run. Files of
        // different sizes get different contents and so different MD5 fileIds.
        new Random(size).nextBytes(bytes);
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] download(OnestClient client, String fileId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.getObject(fileId, out);
        return out.toByteArray();
    }

    private static void assertStored(File file, String json) throws Exception {
        String fileId = Commons.getFileMD5(file);
        // A good upload answers with exactly this JSON around the file's MD5. Its bytes must then
        // come back unchanged, and no progress row, finished or not, may remain for that fileId.
        assertEquals("{\"fileId\":\"" + fileId + "\",\"retCode\":\"0\"}", json);
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(new OnestClient(), fileId));
        assertTrue(OnestUtils.queryFupForList(fileId, "N").isEmpty());
        assertTrue(OnestUtils.queryFupForList(fileId, "Y").isEmpty());
    }

    @Test
    public void connectMakesTheBucketAndFallsBackToNcet() throws Exception {
        // Building a client for an area with rows creates its bucket folder at once, before any
        // upload.
        addArea("J1", "j1");
        new OnestClient("J1");
        assertTrue(new File(store, "j1").isDirectory());

        File file = file(10);
        String fileId = Commons.getFileMD5(file);
        // NO_ROWS has no settings, yet the upload succeeds and lands in NCET's bucket folder.
        new OnestClient("NO_ROWS").putObject(file);
        assertTrue(new File(new File(store, "ncet"), fileId).isFile());
    }

    @Test
    public void putThenGetGivesBackTheFileUnderItsMd5() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), "hello world".getBytes("UTF-8"));

        // The fileId is the content's MD5, so the same bytes always get this same id.
        assertEquals("{\"fileId\":\"5eb63bbbe01eeed093cb22bb8f5acdc3\",\"retCode\":\"0\"}",
                new OnestClient().putObject(file));
        assertArrayEquals("hello world".getBytes("UTF-8"), download(new OnestClient(), "5eb63bbbe01eeed093cb22bb8f5acdc3"));
    }

    @Test
    public void putRefusesNullMissingOrEmptyFile() throws Exception {
        final OnestClient client = new OnestClient();

        assertThrows(IllegalArgumentException.class, () -> client.putObject(null));
        // These checks match OnestClient's messages by prefix, so that text must keep these
        // openings.
        assertTrue(assertThrows(Exception.class, () -> client.putObject(new File(store, "missing")))
                .getMessage().startsWith("文件不存在"));
        assertTrue(assertThrows(Exception.class, () -> client.putObject(tmp.newFile()))
                .getMessage().startsWith("不能上传空文件"));
    }

    @Test
    public void multiUploadJoinsAllPartsWithTheRemainderAndDropsTheRows() throws Exception {
        File file = file(1000);
        // 1000 bytes in 3 blocks gives 333-byte parts with 1 byte left over. assertStored checks
        // that all 1000 bytes come back.
        assertStored(file, new OnestClient().multiUpload(file, 3));
    }

    /**
     * An unfinished row of part partNumber, all parts partSize bytes, keyed by its fileId.
     */
    private static FileUploadProcess row(String pkid, String fileId, String uploadId, String filePath,
            int partNumber, long partSize) {
        FileUploadProcess fup = new FileUploadProcess();
        fup.setPkid(pkid);
        fup.setFileId(fileId);
        fup.setUploadId(uploadId);
        fup.setKey(fileId);
        fup.setFilePath(filePath);
        fup.setPartNumber(partNumber);
        fup.setPartSize(partSize);
        // Offsets assume equal parts: part 3 of 100-byte parts starts at byte 200.
        fup.setOffSet(partSize * (partNumber - 1));
        fup.setIsFinish("N");
        return fup;
    }

    /**
     * Leaves what an interrupted upload leaves: parts 1 and 2 in the store with Y rows, and part 3
     * with an N row unless all parts are done.
     */
    private static void interruptedUpload(File file, boolean allDone) throws Exception {
        String fileId = Commons.getFileMD5(file);
        OnestClientFactory factory = OnestClientFactory.getInstance();
        factory.setFactoryInfo(null, store.getPath());
        Onest onest = factory.getLocation(false, false);
        // The upload starts in bucket files under the fileId key, and its id goes into every row,
        // so a later multiUpload can find it through the rows.
        String uploadId = onest.initiateMultipartUpload(new InitiateMultipartUploadRequest("files", fileId)).getUploadId();
        List<FileUploadProcess> list = new ArrayList<FileUploadProcess>();

        // Each of the 3 parts is length/3 bytes: 300 bytes gives 100 each at offsets 0, 100 and
        // 200. For this reason the callers use lengths of 300, 600 and 900.
        for (int i = 0; i < 3; i++) {
            list.add(row(Commons.getPkid(), fileId, uploadId, file.getAbsolutePath(), i + 1, file.length() / 3));
        }

        // All rows are written before any part goes up, as an upload cut off part-way would leave
        // them.
        OnestUtils.insertFup(list);

        // With allDone all three parts are stored; otherwise part 3 keeps its N row and has no
        // file in the store.
        for (FileUploadProcess fup : list.subList(0, allDone ? 3 : 2)) {
            // The ETag the store returns for the part is kept on its row together with the Y flag.
            fup.setEtag(onest.uploadPart(new UploadPartRequest().withBucketName("files").withKey(fileId)
                    .withFile(file).withUploadId(uploadId).withPartNumber(fup.getPartNumber())
                    .withPartSize(fup.getPartSize()).withFileOffset(fup.getOffSet())).getETag());
            fup.setIsFinish("Y");
            OnestUtils.updateFup(fup);
        }
    }

    @Test(timeout = 20000)
    public void multiUploadResumesUnfinishedPartsOrOnlyJoins() throws Exception {
        File unfinished = file(300);
        interruptedUpload(unfinished, false);
        assertStored(unfinished, new OnestClient().multiUpload(unfinished));

        // The store refuses part 3: the upload fails, keeps its rows and joins nothing, and the
        // next multiUpload resumes it.
        final File failing = file(900);
        String fileId = Commons.getFileMD5(failing);
        interruptedUpload(failing, false);
        // A directory where part 3's file belongs makes the store's write of that part fail,
        // because a FileOutputStream cannot open a directory.
        File blocked = new File(new File(new File(store, ".uploads"),
                OnestUtils.queryFupForList(fileId, "N").get(0).getUploadId()), "3");
        blocked.mkdir();
        assertThrows(Exception.class, () -> new OnestClient().multiUpload(failing));
        // After the failure, part 3's row is still N and bucket files has no object, so nothing
        // half-joined is visible.
        assertEquals(1, OnestUtils.queryFupForList(fileId, "N").size());
        assertTrue(!new File(new File(store, "files"), fileId).exists());
        // Once the directory is gone, the next multiUpload can store part 3 and join.
        blocked.delete();
        assertStored(failing, new OnestClient().multiUpload(failing));

        File finished = file(600);
        interruptedUpload(finished, true);
        assertStored(finished, new OnestClient().multiUpload(finished));
        // Each join removes its upload folder, so after all three uploads the .uploads folder is
        // empty.
        assertEquals(0, new File(store, ".uploads").list().length);
    }

    @Test
    public void getFailsAfterDelete() throws Exception {
        final OnestClient client = new OnestClient();
        File file = file(20);
        final String fileId = Commons.getFileMD5(file);
        client.putObject(file);

        // After a delete, get fails with a message naming the fileId, a second delete of it fails,
        // and an empty fileId is rejected as an illegal argument.
        client.deleteObject(fileId);
        assertTrue(assertThrows(Exception.class, () -> download(client, fileId))
                .getMessage().startsWith("下载文件" + fileId + "出错"));
        assertThrows(Exception.class, () -> client.deleteObject(fileId));
        assertThrows(IllegalArgumentException.class, () -> client.deleteObject(""));
    }

    @Test
    public void uploadProcessRowsAndAreaSettings() throws Exception {
        List<FileUploadProcess> list = new ArrayList<FileUploadProcess>();

        for (int i = 1; i <= 2; i++) {
            // Two rows for fileId F with 5-byte parts, so P2's offset is 5.
            list.add(row("P" + i, "F", "U", "/f", i, 5L));
        }

        OnestUtils.insertFup(list);
        list.get(1).setEtag("E2");
        list.get(1).setIsFinish("Y");
        // Only P2 is marked done with an etag, so afterwards F has one Y row and one N row.
        OnestUtils.updateFup(list.get(1));

        FileUploadProcess done = OnestUtils.queryFupForList("F", "Y").get(0);
        assertEquals("P2", done.getPkid());
        assertEquals("U", done.getUploadId());
        assertEquals("F", done.getKey());
        assertEquals("/f", done.getFilePath());
        assertEquals(Integer.valueOf(2), done.getPartNumber());
        assertEquals(Long.valueOf(5), done.getPartSize());
        assertEquals(Long.valueOf(5), done.getOffSet());
        assertEquals("E2", done.getEtag());
        // row() never sets createDate, so it is filled in by the insert or by the database.
        assertNotNull(done.getCreateDate());
        assertEquals(1, OnestUtils.queryFupForList("F", "N").size());

        // deleteFup removes one row by pkid; deleteFupByFileId removes every row left for the
        // fileId.
        OnestUtils.deleteFup("P2");
        assertTrue(OnestUtils.queryFupForList("F", "Y").isEmpty());
        OnestUtils.deleteFupByFileId("F");
        assertTrue(OnestUtils.queryFupForList("F", "N").isEmpty());

        assertEquals("files", OnestUtils.getCredentialsByArea("DEFAULT").getProperty("bucketName"));
        // An area with no settings rows gives null rather than empty Properties.
        assertNull(OnestUtils.getCredentialsByArea("NO_ROWS"));
    }
}
