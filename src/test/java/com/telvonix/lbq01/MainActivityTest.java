/*
 * Drives the main form under Robolectric. Each test types a code and three sizes, picks a unit for
 * each size and clicks a button. It then checks the workbook written to external storage, the
 * fields, the toasts or the intents that were started. Toasts are told apart by the drawable
 * resource in their view, through toastImage, rather than by their text. The workbook path comes
 * from the path field, so workbook() must be called after that field is set. A fresh activity and
 * the application are set up before every test.
 */
package com.telvonix.lbq01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;
    private Application app;

    @Before
    public void start() {
        // setup runs create, start and resume, so the views are inflated and their listeners set
        // before any click.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Also works for the EditText fields, because EditText is a TextView.
     */
    private void type(int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The three unit arguments are positions in each spinner's list, from 0 to 3. The click runs
     * the export synchronously on the test thread.
     */
    private void export(String code, String length, String width, String height, int unit1, int unit2, int unit3) {
        type(R.id.tv_code, code);
        type(R.id.chang, length);
        type(R.id.kuan, width);
        type(R.id.gao, height);
        ((Spinner) main.findViewById(R.id.list1)).setSelection(unit1);
        ((Spinner) main.findViewById(R.id.list2)).setSelection(unit2);
        ((Spinner) main.findViewById(R.id.list3)).setSelection(unit3);
        main.findViewById(R.id.excel).performClick();
    }

    /**
     * The name in the path field plus .xls, inside the app's folder on external storage. The read
     * and share tests show this is the file the app opens and sends.
     */
    private File workbook() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android_Scan_Barcode_For_Excel/" + text(R.id.path) + ".xls");
    }

    /** The drawable of an image toast as the app builds them. */
    static int toastImage(Toast toast) {
        // Assumes the toast's custom view is a LinearLayout whose first child is the ImageView.
        // getCreatedFromResId gives the resource the drawable was loaded from. The method is
        // static and package-visible so ScanTest can reuse it.
        ImageView image = (ImageView) ((LinearLayout) toast.getView()).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The images of the toasts shown so far, oldest first. */
    private List<Integer> toastImages() {
        List<Integer> images = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            images.add(toastImage(toast));
        }
        return images;
    }

    private int lastToastImage() {
        List<Integer> images = toastImages();
        // Throws IndexOutOfBoundsException when no toast has been shown, which fails the test.
        return images.get(images.size() - 1);
    }

    @Test
    public void launcherShowsTodayAsFileNameAndUnitsInTheSpinners() {
        // The path field starts as today's date, so each day gets its own default workbook.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd").format(new Date()), text(R.id.path));
        for (int id : new int[]{R.id.list1, R.id.list2, R.id.list3}) {
            Spinner spinner = main.findViewById(id);
            // Each spinner offers four units and starts with the first one selected.
            assertEquals(4, spinner.getCount());
            assertEquals("厘米", spinner.getSelectedItem());
        }
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) main.findViewById(R.id.chang)).getInputType());
    }

    @Test
    public void exportsAppendRowsUnderTheHeaderAndClearTheFields() throws Exception {
        // Positions 0, 1 and 2 put the first three unit names into the length, width and height
        // unit columns, as the expected rows below show.
        export("BOX-001", "10", "20", "30", 0, 1, 2);
        assertEquals("", text(R.id.tv_code) + text(R.id.chang) + text(R.id.kuan) + text(R.id.gao));
        export("BOX-002", "1.5", "2", "3", 3, 0, 1);
        assertEquals(R.drawable.right_logo_1, lastToastImage());

        Sheet sheet = Workbook.getWorkbook(workbook()).getSheet(0);
        // The header plus two rows shows the second export appended to the same workbook instead
        // of replacing it.
        assertEquals(3, sheet.getRows());
        String[] header = {"条码值", "时间", "长", "单位", "宽", "单位", "高", "单位"};
        String[][] rows = {{"BOX-001", "10", "厘米", "20", "毫米", "30", "米"},
                {"BOX-002", "1.5", "英寸", "2", "厘米", "3", "毫米"}};
        for (int c = 0; c < 8; c++) {
            assertEquals(header[c], sheet.getCell(c, 0).getContents());
        }
        for (int r = 0; r < 2; r++) {
            assertEquals(rows[r][0], sheet.getCell(0, r + 1).getContents());
            assertTrue(sheet.getCell(1, r + 1).getContents().matches("\\d{4}年\\d\\d月\\d\\d日   \\d\\d:\\d\\d:\\d\\d"));
            // The expected rows leave out the time column, so sheet column c reads rows[r][c - 1];
            // for example, column 2 is the length, which is 10 in the first row.
            for (int c = 2; c < 8; c++) {
                assertEquals(rows[r][c - 1], sheet.getCell(c, r + 1).getContents());
            }
        }
    }

    @Test
    public void exportWithAnEmptySizeShowsItsToastAndWritesNoRow() throws Exception {
        // The height is left empty.
        export("BOX-001", "10", "20", "", 0, 0, 0);
        assertEquals(R.drawable.wrong_logo_5, lastToastImage());
        // Only the header row is present, so the workbook file exists but got no data row.
        assertEquals(1, Workbook.getWorkbook(workbook()).getSheet(0).getRows());
        assertEquals("", text(R.id.tv_code));
    }

    @Test
    public void exportThatCannotWriteTheRowShowsItsWarningAndKeepsTheEntry() throws Exception {
        // Writing plain text under the workbook's name makes jxl unable to read it, so the export
        // cannot add its row.
        type(R.id.path, "not-a-workbook");
        // The test relies on this call leaving the workbook folder in place before the file is
        // written into it.
        main.getExcelDir();
        Files.write(workbook().toPath(), "text".getBytes());
        export("BOX-001", "10", "20", "30", 0, 0, 0);
        assertEquals(R.drawable.wrong_logo_3, lastToastImage());
        // After a failed export the entries stay in the fields so they can be exported again.
        assertEquals("BOX-001102030", text(R.id.tv_code) + text(R.id.chang) + text(R.id.kuan) + text(R.id.gao));
    }

    @Test
    public void nextClearsTheCodeAndTheSizes() {
        type(R.id.tv_code, "BOX-001");
        type(R.id.chang, "1");
        type(R.id.kuan, "2");
        type(R.id.gao, "3");
        main.findViewById(R.id.btn_next).performClick();
        assertEquals("", text(R.id.tv_code) + text(R.id.chang) + text(R.id.kuan) + text(R.id.gao));
    }

    @Test
    public void readOpensTheWorkbookInTheViewer() {
        export("BOX-001", "10", "20", "30", 0, 0, 0);
        main.findViewById(R.id.btn_Read).performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        // The read button starts an explicit component of an external viewer, with the workbook as
        // the data.
        assertEquals("cn.wps.moffice.documentmanager.PreStartActivity2", viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(workbook()), viewer.getData());
        assertEquals(R.drawable.right_logo_2, lastToastImage());
    }

    @Test
    public void readOfAMissingFileShowsBothWarnings() {
        type(R.id.path, "no-such-file");
        main.findViewById(R.id.btn_Read).performClick();
        List<Integer> images = toastImages();
        // images.size() - 2 is the toast shown just before the last one.
        assertEquals(R.drawable.wrong_logo_1, (int) images.get(images.size() - 2));
        assertEquals(R.drawable.wrong_logo_2, lastToastImage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void readWithoutTheViewerShowsItsWarning() {
        export("BOX-001", "10", "20", "30", 0, 0, 0);
        // Makes Robolectric throw ActivityNotFoundException for intents that nothing resolves, as
        // on a device without the viewer.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.btn_Read).performClick();
        assertEquals(R.drawable.wrong_logo_2, lastToastImage());
    }

    @Test
    public void otherFilesOpensTheViewerThenTheFolder() {
        export("BOX-001", "10", "20", "30", 0, 0, 0);
        main.findViewById(R.id.btn_other).performClick();
        // Robolectric hands the started activities back newest first.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker points at the workbook's folder.
        assertEquals(Uri.fromFile(workbook().getParentFile()), picker.getData());
        assertEquals(Uri.fromFile(workbook()), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void shareOpensTheViewerThenTheChooser() {
        export("BOX-001", "10", "20", "30", 0, 0, 0);
        main.findViewById(R.id.share_excel).performClick();
        // The chooser was started last, so it comes back first; the next intent is the viewer
        // opened before it.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(workbook()), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent, which carries the workbook as its stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.ms-excel", send.getType());
        assertEquals(Uri.fromFile(workbook()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void viewerSaveBroadcastReachesTheManifestReceiver() {
        // The receiver writes to standard output, so that output is captured here; finally
        // restores it even if the broadcast throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            app.sendBroadcast(new Intent("cn.wps.moffice.file.save"));
            // Broadcasts are delivered on the main looper, which stays paused until it is idled.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertEquals("cn.wps.moffice.file.save", printed.toString().trim());
    }
}
