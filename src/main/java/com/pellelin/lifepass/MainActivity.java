/*
 * Hosts a full-screen WebView that shows a start page and lets that page pick or shoot images for
 * upload. onCreate configures the WebView and its clients, then loads the URL saved in UserStore,
 * or starts myThread to fetch one from a service. The thread hands off to the main-thread handler
 * with message 3, which loads the page and saves the URL when err_code is 2. Page progress reaches
 * the same handler as messages 1 and 2, which hide or update the progress dialog. File-chooser
 * requests store mUploadMessage and show selectImage, and onActivityResult answers them from the
 * camera or gallery result, writing compressed copies under PATH, which is deleted on exit and in
 * onDestroy.
 */
package com.pellelin.lifepass;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
    /**
     * Stays true until progress first exceeds 85; while true, and after the first two progress
     * callbacks, each progress value is posted to the handler as message 2.
     */
    boolean isfirstAdd=true;
    /**
     * Counts onProgressChanged calls; the first two calls never post message 2, since index must
     * exceed 2.
     */
    int index=0;
    /**
     * Coordinates from the launching intent; if either one is 0, the start page loads with GET
     * instead of POST.
     */
    private double latitude=0;  
    private double longitude=0;  

    private TextView te_title;
	private ImageView top_backs;
    /**
     * Written by myThread from the service reply; only the value 2 makes the handler save myUrl
     * for later launches.
     */
    private int err_code;
    /**
     * Start page URL, set by myThread on a background thread and read by the handler after message
     * 3.
     */
    private String myUrl;
    
    private NetUtil mNetUtil;
    private UserStore store;
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on REQ_CAMERA and
     * REQ_CHOOSE.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;  
    private static final int REQ_CAMERA = 2; 
    private static final int REQ_CHOOSE = 3;  
    /**
     * Pending WebView upload callback, set by openFileChooser and answered with a Uri or null from
     * onActivityResult or the cancel row.
     */
    protected ValueCallback<Uri> mUploadMessage;  

    /**
     * File Uri given to the camera as EXTRA_OUTPUT and returned to the page after a successful
     * capture.
     */
    Uri cameraUri;
    String imagePaths;
    /**
     * Temp folder for compressed images; created in onCreate, deleted in onDestroy and on a double
     * back press.
     */
    String PATH;
    CustomProgressDialog progressDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers with MyApplication's list so finishAllActivity can close it.
        MyApplication.aliveActivitys.add(this);

        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        ActionBar actionBar = getActionBar();  
        if (actionBar != null) {  
            actionBar.hide();  
            actionBar.setDisplayShowCustomEnabled(false);  
        }  
        
        PATH = Environment.getExternalStorageDirectory().getPath()+"/cloudpackage/temp";  
        File destDir = new File(PATH);  
        destDir.mkdirs();  
        setContentView(R.layout.activity_main);
        te_title = (TextView) findViewById(R.id.title);
        top_backs=(ImageView)findViewById(R.id.top_backs); 
        top_backs.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View arg0) {
				 // The top back icon only steps back in WebView history and does nothing on the
				 // first page.
				 if (mWebView.canGoBack()) { 
		       		 mWebView.goBack();
		       	 }
			}
        	
        });
  	    
        store=new UserStore(this);
        mNetUtil = new NetUtil(this);
        progressDialog = new CustomProgressDialog(this);
        // The dialog stays up until page progress first passes 85, when message 1 hides it.
        showProgressDialog("正在进入系统...",false);
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings s = mWebView.getSettings();
        String ua = s.getUserAgentString();
        s.setBuiltInZoomControls(true);
        // Appends a fixed marker to the default user agent, keeping the original string in front.
        s.setUserAgentString(ua+";pigcmso2owebapp 1.0");
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        s.setSaveFormData(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setJavaScriptEnabled(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);//更改缓存
        s.setSupportZoom(true);
        s.setGeolocationEnabled(true);//允许定位
        s.setDomStorageEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollbarOverlay(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        
        mWebView.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public void onReceivedIcon(WebView view, Bitmap icon) {
        		super.onReceivedIcon(view, icon);
        	}
        	@Override
    		public void onProgressChanged(WebView view, int newProgress) {
    			// Example: callbacks with 10, 40, 70, 90 make calls 3 and 4 post message 2 after
    			// 200 ms, and call 4 (90 > 85) also posts message 1 after 100 ms and clears
    			// isfirstAdd; message 2 for 90 then arrives after the dialog is hidden and only
    			// rewrites its text.
    			index++;
    			if((index>2)&&isfirstAdd){
    				MainActivity.this.mProgress=newProgress;
    				handler.sendEmptyMessageDelayed(2, 200);
    			}
    			// Runs on every callback above 85, not only the first, so message 1 can be posted
    			// several times; hideProgressDialog copes because it checks isShowing.
    			if(newProgress>85){
    				MainActivity.this.updateProgressContent("正在加载...("+ newProgress+"%)");
    				handler.sendEmptyMessageDelayed(1, 100);
    				isfirstAdd=false;
    			}
    		}
    		@Override
    		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    			// Grants geolocation to every requesting origin without a prompt; the false flag
    			// keeps the grant from being remembered.
    			callback.invoke(origin, true, false);
    			super.onGeolocationPermissionsShowPrompt(origin, callback);
    		}
	 		// These overloads carry no @Override; older WebView versions call them by name with
	 		// one, two or three arguments, and all lead to the two-argument form.
	 		public void openFileChooser(ValueCallback<Uri> uploadMsg) {  
	 			openFileChooser(uploadMsg, "");  
	     	} 	 		
	 		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
	 			// Only one upload can be pending; a newer request replaces the stored callback.
	 			mUploadMessage=uploadMsg; 
	 			selectImage();
	     	} 
	 	    public void openFileChooser(ValueCallback uploadMsg, String acceptType,
	 					String capture) {
	 			System.out.println("1");
	 			openFileChooser(uploadMsg, acceptType);
	 		}
  
        });
        mWebView.setWebViewClient(new WebViewClient(){

        	@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			// Loads every link in this same WebView; returning true tells WebView the navigation
			// was handled here.
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView,String url) {             
  		      webView.loadUrl(url);
  		      return true;
	        }


			@Override
		    public void onPageFinished(WebView webView,String url) {  
		        super.onPageFinished(webView, url);  
		        // Keeps the previous title when a page has none.
		        String str=webView.getTitle();
		        if(null!=str&&!str.equals("")){
		        	te_title.setText(str);
		        }
	    	 }
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Cancelling stops the load of any page with a certificate error.
				handler.cancel();
			}
        });
        
        // getNav returns the isNavVisible property, or "0" if it cannot be read; only the exact
        // value "1" shows the nav bar.
        String nav=getNav();
        if(null!=nav&&!nav.equals("")){
        	if(nav.equals("1"))
        		findViewById(R.id.nav).setVisibility(View.VISIBLE);
        }
        	
        // Missing extras default to 0, which selects the plain GET path below.
        latitude=getIntent().getDoubleExtra("latitude", 0);
        longitude=getIntent().getDoubleExtra("longitude", 0);
        
        // A URL saved on an earlier launch skips the network lookup; otherwise myThread fetches
        // one and handler case 3 loads it.
        String url=store.getString("url", null);
        if(null!=url&&!url.equals("")){
	        if(latitude != 0 && longitude != 0){
	            // Example: latitude 31.2 and longitude 121.5 give the body
	            // latitude=31.2&longitude=121.5, sent as a POST to the saved URL.
	            String postdata = "latitude="+latitude+"&longitude="+longitude;
	            mWebView.postUrl(url, EncodingUtils.getBytes(postdata, "BASE64"));
	         }else{
	        	mWebView.loadUrl(url); 
	         }
        }else{
        	new myThread().start();
        }
      
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
        // In both branches a cancelled or failed result answers mUploadMessage with null, so the
        // page's file input is released.
        if(requestCode == REQ_CAMERA) {  
            if(null == mUploadMessage || resultCode != RESULT_OK)  {  
                if(null != mUploadMessage) {
                    mUploadMessage.onReceiveValue(null);  
                }
                return;
            }else{  
            	// afterOpenCamera registers the photo and writes a compressed copy, while the page
            	// receives the camera file in cameraUri.
            	afterOpenCamera(); 
                Uri result= cameraUri;  
                mUploadMessage.onReceiveValue(result);  
                mUploadMessage = null;  
            }  
        }else if(requestCode == REQ_CHOOSE) {  
            if(null == mUploadMessage || resultCode != RESULT_OK)  {  
                if(null != mUploadMessage) {
                    mUploadMessage.onReceiveValue(null);  
                }
                return;
            }else{  
                // afterChosePic returns null for unsupported or unreadable picks, which the page
                // receives as no file.
                Uri result=  afterChosePic(intent);  
                mUploadMessage.onReceiveValue(result);  
                mUploadMessage = null;  
            }  
        }  
        super.onActivityResult(requestCode, resultCode, intent);  
    }
    
    
    public void selectImage() {
        // Non-cancelable, so the dialog closes only through one of the three rows, each of which
        // dismisses it.
        final AlertDialog dialog=new AlertDialog.Builder(this).create();  
        dialog.setCancelable(false);
        dialog.show();
        Window window=dialog.getWindow();
        window.setContentView(R.layout.selectimg);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,  
                WindowManager.LayoutParams.WRAP_CONTENT);  
        window.setWindowAnimations(R.style.mystyle);  //添加动画  
        window.setGravity(Gravity.BOTTOM);  
        
        LinearLayout paizhao=(LinearLayout) window.findViewById(R.id.paizhao);
        LinearLayout xiangce=(LinearLayout) window.findViewById(R.id.xiangce);
        LinearLayout quxiao=(LinearLayout) window.findViewById(R.id.quxiao);
        paizhao.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View arg0) {
        		dialog.dismiss();
        		openCamera();
        	}
        });
        xiangce.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View arg0) {
        		dialog.dismiss();
        		chosePic();
        	}
        });
        quxiao.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View arg0) {
        		dialog.dismiss();
                mUploadMessage.onReceiveValue(null);  
        	}
        });
    }
    
    private void openCamera(){
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 

    	// A millisecond timestamp names each capture, so successive photos get distinct files in a
    	// folder separate from PATH.
    	imagePaths= Environment.getExternalStorageDirectory().getPath()+"/fuiou_wmp" + "/temp/" + System.currentTimeMillis() + ".jpg";  
        File vFile = new File(imagePaths);

        // Creates the parent folders for a new file; an existing file of the same name is deleted
        // first.
        if(!vFile.exists())  
        {  
            File vDirPath = vFile.getParentFile();  
            vDirPath.mkdirs();  
        }else{  
            if(vFile.exists()){  
            	vFile.delete();  
            }  
        }

        cameraUri = Uri.fromFile(vFile);  
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);  
        startActivityForResult(intent, REQ_CAMERA);
    	
    }
    
    /**
     * Returns true only when external storage is mounted; otherwise shows a toast and returns
     * false.
     */
    public final boolean checkSDcard(){
        boolean flag=false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            flag=true;
        } else{
            Toast.makeText(this,"请插入手机存储卡再使用本功能",Toast.LENGTH_SHORT).show();
        }
        return flag;
    }
    
    /**
     * i numbers the compressed copies, so each camera or gallery pick gets its own file under
     * PATH, starting with compress_0.jpg.
     */
    String compressPath="";
    int i=0;
    private void afterOpenCamera() {  
    	compressPath=PATH+File.separator+"compress_"+i+".jpg";
    	i++;
        File f = new File(imagePaths);  
        // Inserts the photo path into MediaStore so it shows in the gallery; this runs on the
        // original file before compression.
        addImageGallery(f );  
        FileUtils.compressFile(f.getPath(), compressPath);
    }  
    
    private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    private void chosePic() {  
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
        String IMAGE_UNSPECIFIED = "image/*";
        innerIntent.setType(IMAGE_UNSPECIFIED); // 查看类型

        // Wraps the GET_CONTENT request in an untitled system chooser, so the user can pick any
        // app that supplies images.
        Intent wrapperIntent = Intent.createChooser(innerIntent, null);  
        startActivityForResult(wrapperIntent, REQ_CHOOSE);  
    } 
    
    private Uri afterChosePic(Intent mintent) {  
    	Uri uri=null;
    	compressPath=PATH+File.separator+"compress_"+i+".jpg";
    	i++;
        String[] proj = { MediaStore.Images.Media.DATA };    
        // managedQuery resolves the content Uri to a file path through the DATA column; the
        // activity manages the returned cursor.
        Cursor cursor = managedQuery(mintent.getData(), proj, null, null, null);  
        if(cursor==null){
        	Toast.makeText(MainActivity.this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
        }else{
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);    
            // The path is null when the column is absent or the cursor is empty, and such picks
            // get the format toast.
            String path=(column_index>=0&&cursor.moveToFirst())?cursor.getString(column_index):null;
            // Only .png and .jpg suffixes in all lower or all upper case pass; for example,
            // photo.jpeg and photo.Jpg are rejected.
            if((null!=path)&&(path.endsWith(".png")||path.endsWith(".PNG")||path.endsWith(".jpg")||path.endsWith(".JPG"))){
            	File newFile = FileUtils.compressFile(path, compressPath);
            	// uri stays null when compression produces no file.
            	if(null!=newFile) uri=Uri.fromFile(newFile);
            }else{
            	Toast.makeText(MainActivity.this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show(); 
            }
        }
        return uri;    
    }  
    
    /**
     * Reads the url property from url.properties on the classpath; myThread sends the trimmed
     * value as the id parameter.
     */
    private String getUrl(){
    	Properties prop = new Properties();
        InputStream in = MainActivity.class.getResourceAsStream("/url.properties");
        try {
            //   加载输入流
            prop.load(in);     
        } catch (IOException e) {
            e.printStackTrace();
        }
        return prop.getProperty("url").trim();
    }
    
    private String getNav(){
    	Properties prop = new Properties();
    	String str="0";
        // Catching Exception covers a missing file or key as well as I/O errors, and str then
        // keeps "0".
        InputStream in = MainActivity.class.getResourceAsStream("/url.properties");
        try { 
            //   加载输入流
            prop.load(in);
            str=prop.getProperty("isNavVisible").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
    
    // Asks the app service for the start page URL, then lets the handler load it.
    class myThread extends Thread{
		@Override
		public void run() {
			String getUrl="https://app-service.appcloud.example/api/getAppUrl.php?id="+getUrl();
			String result=mNetUtil.executePost(getUrl);
			String urlstr="";
			try {
				// optInt and optString give 0 and "" for missing keys, so a reply without a url
				// leaves myUrl empty.
				JSONObject jsonObject=new JSONObject(result);
				err_code=jsonObject.optInt("err_code");
				urlstr=jsonObject.optString("url");
				myUrl=urlstr;
			} catch (JSONException e) {
				e.printStackTrace();
				myUrl="http:\\www.webportal.example";
			}finally{
				// Message 3 is posted in finally, so it also follows a parse failure; the WebView
				// is touched only in that handler case, on the main thread.
				handler.sendEmptyMessage(3);// 执行耗时的方法之后发送消给handler
			}
		}
    }
    
    int mProgress;
    // 1: hide the progress dialog, 2: show loading progress, 3: load the fetched start page
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created in a field initializer while the activity is built on the
			// main thread, so these cases run on that thread.
			switch (msg.what) { 
			case 1:
				hideProgressDialog();
				break;
			case 2:
				updateProgressContent("正在加载...("+mProgress+"%)");
				break;
			case 3:
		    	 if(latitude != 0 && longitude != 0){
			         String postdata = "latitude="+latitude+"&longitude="+longitude;
			         mWebView.postUrl(myUrl, EncodingUtils.getBytes(postdata, "BASE64"));
		         }else{
		        	mWebView.loadUrl(myUrl); 
		         }
		    	 // Only a non-empty URL with err_code 2 is saved, so later launches load it
		    	 // directly in onCreate; other codes load the page for this launch only.
		    	 if(null!=myUrl&&!myUrl.equals("")&&err_code==2){
		    		 store.putString("url", myUrl);
		    		 store.commit();
		    	 }
				break;
			}
		}
	};
	
    WebView mWebView;  
    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
    	boolean ret=true;
    	// Back goes through WebView history first; on the first page, two presses within 800 ms
    	// delete PATH and exit.
    	if( keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {	
    		mWebView.goBackOrForward(-1);
    	}else if(keyCode == KeyEvent.KEYCODE_BACK) {
        	long secondTime = System.currentTimeMillis();
        	// Example: presses at t and t+500 ms exit; presses at t and t+900 ms show the toast
        	// twice. firstTime starts at 0, so the first press shows the toast.
        	if ((secondTime - firstTime) > 800) { 
        	  Toast.makeText(MainActivity.this, "再按一次退出程序...", Toast.LENGTH_SHORT).show();
        	  firstTime = secondTime;
        	} else {
        	  FileUtils.DeleteFile(new File(PATH));
        	  System.exit(0);
        	  MyApplication.finishAllActivity();
        	}  	
        }else{
        	ret=super.onKeyUp(keyCode, event);
        }
        return ret;
    }
    /**
     * Static, so the last back-press time lasts as long as the process, beyond any one activity
     * instance.
     */
    private static long firstTime=0;

    
    public void showProgressDialog(String content, boolean cancelable)
	{
		progressDialog.setMessage(content);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}
	
	public void updateProgressContent(String content)
	{
		if(progressDialog != null)
			progressDialog.setMessage(content);
	}
	
	public void hideProgressDialog()
	{
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		setProgressBarIndeterminateVisibility(false);
	}
	/**
	 * The empty body without a call to super means no view or WebView state is written to the
	 * bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the temp folder of compressed images when the activity is destroyed.
		FileUtils.DeleteFile(new File(PATH));
	}
    
}
