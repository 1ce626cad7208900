/*
 * Records each scanned code with typed box dimensions and chosen units as one row of a per-day
 * .xls workbook on external storage, and opens or shares that workbook. Scans run in separate
 * activities started with request code 1, and onActivityResult puts the returned text into tvCode,
 * telling barcode (result 2) from QR (result 3) by result code. onOutputTOExcel builds the file
 * path, creates the workbook with a header row through createExcel when it is missing, then
 * appends a row through writeToExcel. writeToExcel reads the excelFile field that onOutputTOExcel
 * sets, so it must run after that assignment. onReadFile, onReadOtherFiles and onShare each go
 * through openFile, which checks that the file exists and starts an external viewer on it.
 */
package com.telvonix.lbq01;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class MainActivity extends AppCompatActivity {

    //声明空对象
    private WritableWorkbook wwb;
    private Button btn_Read, excel, back, share_excel;
    private TextView size, setting,step_3;
    /**
     * excelFile is assigned in onOutputTOExcel and read by writeToExcel, which takes no file
     * parameter.
     */
    private File excelFile, excelFile1;
    /**
     * excelPath is rebuilt from the name field at the start of every file action, so it always
     * follows the current text of path.
     */
    private String excelPath,width,height,length,code_value;
    private EditText path, gao, kuan, chang;
    private String li1,li2,li3;
    private Spinner list1,list2,list3;
    private Context context;
    /**
     * Holds the last scanned text; onOutputTOExcel reads it as the code cell and clears it
     * afterwards.
     */
    @BindView(R.id.tv_code)
    TextView tvCode;
    @BindView(R.id.btn3)
    Button btn3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //加载界面相应的id数子
        setting = findViewById(R.id.setting);
        path = findViewById(R.id.path);
        chang = findViewById(R.id.chang);
        kuan = findViewById(R.id.kuan);
        gao = findViewById(R.id.gao);
        excel = findViewById(R.id.excel);
        btn_Read = findViewById(R.id.btn_Read);
        size = findViewById(R.id.size);
        step_3=findViewById(R.id.step_3);
        list1=findViewById(R.id.list1);
        list2=findViewById(R.id.list2);
        list3=findViewById(R.id.list3);

        //加载BufterKnife框架
        ButterKnife.bind(this);
        context = this;

        // TYPE_CLASS_PHONE brings up the phone keypad; nothing checks that the text is numeric,
        // and it is written to the cell as typed.
        chang.setInputType(InputType.TYPE_CLASS_PHONE);
        kuan.setInputType(InputType.TYPE_CLASS_PHONE);
        gao.setInputType(InputType.TYPE_CLASS_PHONE);

        //获取日期内容;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        // The name field defaults to today's date in the pattern yyyy:MM:dd, and that text plus
        // ".xls" becomes the file name, so one workbook collects a day's entries unless the user
        // edits the name.
        String fileName = formatter.format(curDate);
        path.setText(fileName);

        share_excel = findViewById(R.id.share_excel);

    }


    //调用扫码处理
    public void onScan_a_code(View view){
        // Both scan screens use request code 1; onActivityResult tells them apart only by the
        // result code each one sets.
        Intent btnResult = new Intent(this, ScanBarCodeActivity.class);
        startActivityForResult(btnResult, 1);
    }

    public void onScan_qr_code(View view){
        Intent btnResult = new Intent(this, ScanQrCodeActivity.class);
        startActivityForResult(btnResult, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 is what ScanBarCodeActivity sets along with the "BarCode" extra. A screen
        // closed by back returns no matching code, so neither branch runs and tvCode keeps its old
        // text.
        if (requestCode == 1 && resultCode == 2) {
            String code = data.getStringExtra("BarCode");
            tvCode.setText(code);
            // The length of the displayed text is checked after it is set, so an out-of-range code
            // only shows a warning image and stays in the field. For example, a 4-character code
            // shows wrong_logo_9 and would still be written by onOutputTOExcel.
            if (tvCode.length() > 30 || tvCode.length() < 5) {
                Toast toast = new Toast(this);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.wrong_logo_9);
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.addView(imageView);
                toast.setView(ll);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        // Result code 3 carries the text under "QrCode"; no length check is made on this path.
        if(requestCode==1&&resultCode==3){
            String code = data.getStringExtra("QrCode");
            tvCode.setText(code);
        }

    }

    //在EditText中输入信息生成Excel文件
    public void onOutputTOExcel(View v) {
        // 获取到物品装箱的信息
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        // The full date and time to the second are formatted once here and written to column 1 of
        // the new row.
        String time = formatter.format(curDate);

        //标明excel表的存储地址
        excelPath = getExcelDir() + File.separator + path.getText().toString() + ".xls";
        // Setting excelFile here is what lets writeToExcel reopen the same workbook further down.
        excelFile = new File(excelPath);
        // A missing workbook is created with its header row before any data is appended; the two
        // branches differ only in the image shown (wait_1 after creating, wait when the file
        // already exists).
        if (!excelFile.exists()) {
            //创建excel表格
            createExcel(excelFile);
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.wait_1);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(imageView);
            toast.setView(ll);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        } else {
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.wait);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(imageView);
            toast.setView(ll);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
        // Only the view with id excel gathers the inputs and appends a row; any other caller still
        // gets the file created above and the fields cleared below.
        switch (v.getId()) {
            case R.id.excel:
                code_value=tvCode.getText().toString();
                length = chang.getText().toString();
                width = kuan.getText().toString();
                height = gao.getText().toString();
                // The three spinner selections fill the unit columns next to length, width and
                // height.
                li1=list1.getSelectedItem().toString();
                li2=list2.getSelectedItem().toString();
                li3=list3.getSelectedItem().toString();

                // Each empty field is checked and reported separately, so several error images can
                // be shown in a row for one press.
                if ("".equals(code_value)) {
                    Toast toast = new Toast(this);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
                    ImageView imageView = new ImageView(this);
                    imageView.setImageResource(R.drawable.wrong_logo_8);
                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.addView(imageView);
                    toast.setView(ll);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                }
                
                if ("".equals(length)) {
                    Toast toast = new Toast(this);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
                    ImageView imageView = new ImageView(this);
                    imageView.setImageResource(R.drawable.wrong_logo_7);
                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.addView(imageView);
                    toast.setView(ll);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                }
                if ("".equals(width)) {
                    Toast toast = new Toast(this);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
                    ImageView imageView = new ImageView(this);
                    imageView.setImageResource(R.drawable.wrong_logo_6);
                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.addView(imageView);
                    toast.setView(ll);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                }
                if ("".equals(height)) {
                    Toast toast = new Toast(this);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
                    ImageView imageView = new ImageView(this);
                    imageView.setImageResource(R.drawable.wrong_logo_5);
                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.addView(imageView);
                    toast.setView(ll);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                }
                if ("".equals(time)) {
                    Toast toast = new Toast(this);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
                    ImageView imageView = new ImageView(this);
                    imageView.setImageResource(R.drawable.wrong_logo_4);
                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.addView(imageView);
                    toast.setView(ll);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                }
                if (!"".equals(code_value) && !"".equals(length) && !"".equals(width) && !"".equals(height)
                        && !"".equals(time)) {
                    // When the write fails, writeToExcel has already shown its own error image,
                    // and returning here skips both the success image and the field clearing.
                    if (!writeToExcel(code_value,length, width, height,time,li1,li2,li3)) return;
                    Toast toast = new Toast(this);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
                    ImageView imageView = new ImageView(this);
                    imageView.setImageResource(R.drawable.right_logo_1);
                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.addView(imageView);
                    toast.setView(ll);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            default:
                break;
        }
        // Inputs are cleared after a written row and after an entry rejected for an empty field,
        // which then has to be scanned and typed again. A row that could not be written keeps them.
        tvCode.setText(null);
        chang.setText(null);
        kuan.setText(null);
        gao.setText(null);
    }

    /**
     * Writes the header row at row 0 in eight columns: 0 code, 1 time, 2 length, 3 its unit, 4
     * width, 5 its unit, 6 height, 7 its unit. writeToExcel fills the same column numbers, so the
     * two methods have to be changed together. Each cell's position is given explicitly, so the
     * order of the addCell calls does not matter. Exceptions are only printed, so the caller
     * carries on as if the file had been created.
     */
    public void createExcel(File excelFile) {
        try {
            wwb = Workbook.createWorkbook(excelFile);//创建一个Workbook
            //参数0表示这是第一页
            WritableSheet ws = wwb.createSheet("sheet1", 0);
            //添加表头单元格
            Label lbq1 = new Label(0, 0, "条码值");
            Label lbq2 = new Label(2, 0, "长");
            Label lbq3 = new Label(4, 0, "宽");
            Label lbq4 = new Label(6, 0, "高");
            Label lbq5 = new Label(1, 0, "时间");
            Label lbq6=new Label(3,0,"单位");
            Label lbq7=new Label(5,0,"单位");
            Label lbq8=new Label(7,0,"单位");

            ws.addCell(lbq1);
            ws.addCell(lbq2);
            ws.addCell(lbq3);
            ws.addCell(lbq4);
            ws.addCell(lbq5);
            ws.addCell(lbq6);
            ws.addCell(lbq7);
            ws.addCell(lbq8);
            // Nothing reaches the file until write runs, and it has to run before close.
            wwb.write();  //写入数据工作薄
            wwb.close();  //关闭工作薄
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取外部存储中的Excel目录，不存在时创建
    public String getExcelDir() {
        // The folder sits at the top of external storage, so every workbook the app writes shares
        // this one directory.
        String sdcardPath = Environment.getExternalStorageDirectory().toString();
        File dir = new File(sdcardPath + File.separator + "Android_Scan_Barcode_For_Excel");
        if (dir.exists()) {
            return dir.toString();
        } else {
            // The path is returned whether or not mkdirs succeeded; a failure shows up later when
            // the workbook is created or opened.
            dir.mkdirs();
            return dir.toString();
        }
    }

    //把数据写入到Excel文件中
    public boolean writeToExcel(String code_value,String length,String width,String height,String time,String li1,String li2,String li3) {
        //获取已存在的Excel文件
        try {
            // The workbook opened by getWorkbook is read-only, so a writable copy is made from it
            // over the same file and the new cells are added to that copy.
            Workbook oldWwb = Workbook.getWorkbook(excelFile);  //获取工作麽

            //创建一个可写入的Excel表
            wwb = Workbook.createWorkbook(excelFile, oldWwb);
            //获取excel表格中的sheet(注意：下标从0开始)
            WritableSheet ws = wwb.getSheet(0);       //获取到表

            //获取ws的行数
            int row = ws.getRows();

            //添加单元格      给第row行按顺序添加数据(在下一行追加数据)
            Label lbq1 = new Label(0, row, code_value);
            // The row index comes from getRows, which is the number of rows already present, so
            // cells land on the next free row. With only the header present getRows returns 1 and
            // the data goes into row 1; after three entries the next one goes into row 4.
            Label lbq2 = new Label(2, row, length);
            Label lbq3 = new Label(4, row, width);
            Label lbq4 = new Label(6, row, height);
            Label lbq5 = new Label(1, row, time);
            Label lbq6=new Label(3,row,li1);
            Label lbq7=new Label(5,row,li2);
            Label lbq8=new Label(7,row,li3);
            ws.addCell(lbq1);
            ws.addCell(lbq2);
            ws.addCell(lbq3);
            ws.addCell(lbq4);
            ws.addCell(lbq5);
            ws.addCell(lbq6);
            ws.addCell(lbq7);
            ws.addCell(lbq8);
            wwb.write();  //写入数据薄
            wwb.close();  //关闭workBook
            // The source workbook is closed only after the copy has been written and closed; on an
            // exception neither is closed.
            oldWwb.close();
            return true;
        } catch (Exception e) {
            // Any failure, such as a missing or unreadable file or a write error, shows this image,
            // prints the trace and returns false, so the caller shows no success image.
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.wrong_logo_3);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(imageView);
            toast.setView(ll);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clears the code and the three dimension fields without writing anything; the unit spinners
     * and the file name are left unchanged.
     */
    public void onNext(View v) {
        tvCode.setText(null);
        chang.setText(null);
        kuan.setText(null);
        gao.setText(null);
    }


    //读取当日的Excel文件表
    public void onReadOtherFiles(View v) {
        // openFile both checks that the file exists and starts the external viewer, so on success
        // the viewer is launched and then a content picker opens on the folder that contains the
        // file.
        excelPath = getExcelDir() + File.separator + path.getText().toString() + ".xls";
        boolean flag = openFile(excelPath);
        if(flag) {
            File file = new File(excelPath);
            File parentFlie = new File(file.getParent());
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // The picker gets the folder as a file URI with any MIME type and CATEGORY_OPENABLE,
            // so it offers items that can be opened as a stream.
            intent.setDataAndType(Uri.fromFile(parentFlie), "*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivity(intent);
        }
        else{
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.wrong_logo_2);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(imageView);
            toast.setView(ll);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void onShare(View v){
        excelPath = getExcelDir() + File.separator + path.getText().toString() + ".xls";
        boolean flag = openFile(excelPath);
        if(flag) {
            // The share path also calls openFile first, so a successful share launches the viewer
            // as well before the chooser appears with the file sent as EXTRA_STREAM.
            Uri fileUri = Uri.fromFile(new File(excelPath));
            Log.d("share", "Uri:" + fileUri);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM,fileUri);      //附加文件Uri
            // The Excel MIME type limits the chooser to apps that declare they accept that type.
            shareIntent.setType("application/vnd.ms-excel");
            //设置对话框的标题
            startActivity(Intent.createChooser(shareIntent, "分享到"));
        }
        else{
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.wrong_logo_2);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(imageView);
            toast.setView(ll);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    //打开Excel文件表
    public void onReadFile(View v) {
    // Success shows right_logo_2 after the viewer has been started; on failure openFile may
    // already have shown wrong_logo_1, and wrong_logo_2 follows it.
    excelPath = getExcelDir() + File.separator + path.getText().toString() + ".xls";
    boolean flag=openFile(excelPath);
        if(flag){
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.right_logo_2);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(imageView);
            toast.setView(ll);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
        else{
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.wrong_logo_2);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(imageView);
            toast.setView(ll);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Returns true only when the file exists and the explicit activity started without
     * ActivityNotFoundException; every other case returns false. A missing file shows wrong_logo_1
     * here, before the caller shows its own failure image.
     */
    boolean openFile(String path) {

        Intent mainIntent=new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("OpenMode", "Normal");
        bundle.putBoolean("SendCloseBroad", true);
        bundle.putString("ThirdPackage", getPackageName());
        bundle.putBoolean("ClearTrace", true);
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task instead of on top of this
        // activity.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.setAction(android.content.Intent.ACTION_VIEW);
        // The target is fixed by package and class name, so if no app with that package is
        // installed startActivity throws ActivityNotFoundException, which is caught below and
        // leaves flag false.
        mainIntent.setClassName("cn.wps.moffice_eng","cn.wps.moffice.documentmanager.PreStartActivity2");

        File file=new File(path);
        boolean flag=false;
        if(!file.exists()){
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, 100);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.wrong_logo_1);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(imageView);
            toast.setView(ll);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }else{
            Uri uri=Uri.fromFile(file);
            mainIntent.setData(uri);
            // The bundle extras are attached only when the file exists, together with the file URI
            // as the intent data.
            mainIntent.putExtras(bundle);

            try {
                startActivity(mainIntent);
                flag=true;
            } catch (ActivityNotFoundException e) {
                System.out.println("打开wps异常："+e.toString());

                e.printStackTrace();
            }
        }
        return flag;
    }


}
