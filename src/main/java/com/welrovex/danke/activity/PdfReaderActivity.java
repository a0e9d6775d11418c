/*
 * Displays a PDF from a URL inside a TbsReaderView and keeps a local copy, so opening the same URL
 * again skips the download. onCreate and onNewIntent both go through loadPdf, which checks the
 * file FileStorage gives for the URL and either opens it or downloads the bytes, writes them to
 * that file and then opens it. openPdf passes the file path and a temp directory to the reader.
 * The title bar's left control goes back, and its right control hands the URL to an external
 * viewer.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.HttpConnectionUtil;
import com.welrovex.jdxkcompoents.utils.HttpConnectionUtil.HttpCallbackListener;
import com.welrovex.jdxkcompoents.utils.T;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.smtt.sdk.TbsReaderView;
import com.tencent.smtt.sdk.TbsReaderView.ReaderCallback;

import java.io.File;
import java.io.FileOutputStream;

public class PdfReaderActivity extends BaseActivity implements OnClickListener,ReaderCallback {

	private LinearLayout titleLeft;
    private TextView titleText;
    private TextView titleRight;
    private String pdfUrl;
    private TbsReaderView readerView;
	private File pdfFile;
	
	/**
	 * Starts the reader with the "pdfurl" and "title" extras that onCreate reads.
	 */
	public static void startPdfReaderActivity(Context context,String url,String title){
		Intent intent = new Intent(context, PdfReaderActivity.class);
		intent.putExtra("pdfurl", url);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_reader);
		Intent intent = getIntent();
        pdfUrl = intent.getStringExtra("pdfurl");
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(intent.getStringExtra("title"));
        titleRight = (TextView) findViewById(R.id.title_right);
        titleRight.setOnClickListener(this);
        LinearLayout root = (LinearLayout) findViewById(R.id.pdf_root);
        readerView = new TbsReaderView(this, this);
        // The reader view is created in code and added to pdf_root; -1 is MATCH_PARENT for both
        // width and height.
        root.addView(readerView,new LinearLayout.LayoutParams(-1,-1));
        loadPdf();
	}
	
	// Opens the cached PDF, downloading it first when it is not stored yet.
	private void loadPdf() {
        // The file is looked up by URL alone, so a URL that was downloaded before reuses the
        // stored file.
        pdfFile = FileStorage.getPdfFile(pdfUrl);
        if(pdfFile.exists()){
           openPdf();
        }else{
           downloadPdf();
        }
    }
   
	private void downloadPdf() {
        // With an empty URL nothing is downloaded and the reader stays blank.
        if(TextUtils.isEmpty(pdfUrl))
            return;
        addRequestTask(HttpConnectionUtil.getInstance().sendGetRequest(pdfUrl,null,new HttpCallbackListener() {
            @Override
            public void onPre() {
                commonPopUp.showLoadingCancelable(true);
            }

            @Override
            public void onFinish(byte[] data) {
                FileOutputStream fileOutputStream =null;
                try {
                    // The bytes are written to the cached file before it is opened. A failure
                    // while writing or opening shows the error toast, and the finally block closes
                    // the stream and dismisses the loading popup in both cases.
                    fileOutputStream = new FileOutputStream(pdfFile);
                    fileOutputStream.write(data);
                    openPdf();
                }catch (Exception e){
                    ErrorLogger.log(e);
                    T.showShort(PdfReaderActivity.this,"加载文件失败");
                }finally {
                    if(fileOutputStream!=null){
                        try {
                            fileOutputStream.close();
                        }catch (Exception e){
                            ErrorLogger.log(e);
                        }
                    }
                    commonPopUp.dismiss();
                }
                
            }

            @Override
            public void onError(Exception error) {
                commonPopUp.dismiss();
                T.showShort(PdfReaderActivity.this,"加载文件失败");
            }
        }));
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        readerView.onStop();
    }
	
	private void openPdf() {
		// A temp directory under external storage is created if it is missing and passed to the
		// reader as tempPath along with the file path.
		File dir = new File(Environment.getExternalStorageDirectory()+"/TbsReaderTemp");
		if(!dir.exists()){
			dir.mkdirs();
		}
        Bundle localBundle = new Bundle();
        localBundle.putString("filePath", pdfFile.getAbsolutePath());
        localBundle.putString("tempPath", dir.getAbsolutePath());
        // preOpen with type "pdf" must succeed before openFile is called; if it fails, only a
        // toast is shown.
        if (!readerView.preOpen("pdf",false)) {
        	T.showShort(this,"读取文件失败");
        }else{
        	readerView.openFile(localBundle);
        }
    }
	@Override
	public boolean playerNeedShow() {
		return false;
	}

	@Override
	@SensorsDataInstrumented
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.title_left:
            onBackPressed();
            break;
        case R.id.title_right:
        	try {
        		// Opens the URL with ACTION_VIEW in another app. Any failure, such as no app being
        		// able to handle it, is logged instead of crashing the activity.
        		if(EmptyUtils.isNotEmpty(pdfUrl)){
        			Uri uri =Uri.parse(pdfUrl);
        			Intent intent =new Intent(Intent.ACTION_VIEW,uri);
        			startActivity(intent);
        		}
        	}catch (Exception e){
        		ErrorLogger.log(e);
        	}
            break;
        }
		SensorsDataAutoTrackHelper.trackViewOnClick(v);
	}

	@Override
	public void onCallBackAction(Integer arg0, Object arg1, Object arg2) {
		Log.e("tag", arg0+" "+arg1+" "+arg2);
		
	}
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    String url = intent.getStringExtra("pdfurl");
	    // Reloads only when the new URL is non-empty and differs from the current one, ignoring
	    // case. The title text is not updated.
	    if(EmptyUtils.isNotEmpty(url)&&!url.equalsIgnoreCase(pdfUrl)){
	    	pdfUrl = url;
	    	loadPdf();
	    }
	}
}
