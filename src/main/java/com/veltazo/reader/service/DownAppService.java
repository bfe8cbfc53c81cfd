/*
 * Downloads an APK on the IntentService worker thread and opens the system installer for it.
 * onHandleIntent copies the extras into fields and resets the progress state, then downLoader
 * streams the response into a file under Constants.APP_PATH_DOWNLOAD. Results are posted as
 * messages to a Handler that shares size, percent, downloading and downloadFile with the worker.
 * On failure the Handler deletes the file, and once the file length matches size it installs it.
 * Clearing downloading ends the copy loop.
 */
package com.veltazo.reader.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;

public class DownAppService extends IntentService {
	
	private InputStream inputStream=null;
	private FileOutputStream outputStream=null;
	private HttpURLConnection connection=null;
	private int size=1;
	private long hasRead=0;
	private int percent=0;
	
	private File downloadFile;
	private Message message=null;
	private boolean downloading=true;
	
	private String apk_name,apk_url;
	private static String tag="DownAppService";
	private String update_content = "";
	private String version_num;
	/**
	 * 是否为百度下载
	 */
	private boolean frombaidu = false;

	public DownAppService() {
		super("DownAppService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppLog.i(tag, "DownAppService 开始执行 -----> ");
		this.apk_name=intent.getStringExtra("apk_name");
		this.apk_url=intent.getStringExtra("apk_url");
		this.update_content = intent.getStringExtra("update_content");
		this.version_num = intent.getStringExtra("version_num");
		
		this.frombaidu = intent.getBooleanExtra("frombaidu", false);

		// The fields outlive a single intent, so each request starts clean. downloading must be
		// true here, or the copy loop would stop after its first chunk.
		this.size=1;
		this.hasRead=0;
		this.percent=0;
		this.downloading=true;
		this.downloadFile=null;
		downLoader();
		AppLog.i(tag, "DownAppService 结束执行 -----> ");
	}

	private void downLoader(){

		try {
			
			File file = createSDDir(Constants.APP_PATH_DOWNLOAD);
			
			HttpEntity entity=null;
			
			if(frombaidu){
				entity = HttpUtils.postBaiduGzipEntity(apk_url).getEntity();//接收二进制内容
			}else{
				entity = HttpUtils.getBaiduGzipEntityAndThrow(apk_url).getEntity();//接收二进制内容
			}
				
			if (entity!=null) {
				//给size赋值
				size=(int)entity.getContentLength();
				
				// A name that escapes the download directory makes resolveInDir throw. The catch
				// below reports that as a failure.
				File file2 = resolveInDir(file, apk_name);
				// A file already holding exactly size bytes counts as finished and goes straight
				// to install through message 2.
				if( null != file2 && file2.exists() && file2.length() == size) {
					downloadFile = file2;
					message =new Message();
					message.what=2;
					handler.sendMessage(message);
					close();
					return;
				}
				downloadFile=createSDFile(file2.getPath());
				AppLog.i(tag,"downloadFile = "+downloadFile);
				
				inputStream= entity.getContent();
					
				// Opening the stream truncates any existing file, so a stale partial download is
				// written again from the start.
				outputStream=new FileOutputStream(downloadFile);
				
				byte []bytes= new byte[1024];
				int num;

					while ((num = inputStream.read(bytes))>0) {
						outputStream.write(bytes,0,num);
						hasRead=hasRead+num;
						// hasRead is a long, so the product does not overflow int. For example,
						// 2,500,000 * 100 / 5,000,000 = 50.
						percent=size>0?(int)(hasRead*100/size):0;
				 		message =new Message();
						message.what=1;
							handler.sendMessage(message);


					
						if(downloading==false)
							break;
					}
					// With an unknown length, the byte count becomes the expected size, and one
					// last progress message lets the handler match it against the file length.
					if(size<=0&&downloading){
						size=(int)hasRead;
						percent=100;
						message =new Message();
						message.what=1;
						handler.sendMessage(message);
					}else if(downloading&&hasRead!=size){
						message =new Message();
						message.what=-1;
						handler.sendMessage(message);
					}

    			
			}else{
				message =new Message();
				message.what=-1;
				handler.sendMessage(message);
			}
			close();
		} catch (Exception e) {
			e.printStackTrace();
			message =new Message();
			message.what=-1;
			handler.sendMessage(message);
		}finally{
			close();
		}	
	}
	
	private File resolveInDir(File dir, String name) throws IOException {
		File base = dir.getCanonicalFile();
		File target = new File(dir.getPath() + "/" + name).getCanonicalFile();
		// Both paths are canonicalised so that ".." segments are resolved first. The added
		// separator stops a sibling directory that shares the prefix from passing the test.
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("invalid file name: " + name);
		}
		return target;
	}

	// 1: 下载进度, -1: 下载失败, 2: 文件已存在
	Handler handler=new Handler(){
		// The Handler is created while the service is constructed on the main thread, so this runs
		// there rather than on the worker.
		@Override
		public void handleMessage(Message msg) {

			if(msg.what==1){
			   // Install waits until the file on disk holds exactly size bytes. For size 1,000
			   // with 990 bytes read, percent is 99 but the length check still fails.
			   if(percent>=99&&downloading==true&&downloadFile!=null&&downloadFile.length()==size){
				   downloading=false; // progress messages still queued find the download done
				   setup();
				   return;
			   }
			}
			if(msg.what==-1){
			    downloading=false;
			    if(downloadFile!=null){
			    	delFile(downloadFile.getPath());
			    }
			}
			//文件已经存在
			if(msg.what==2){
				setup();
			}
		}
	};
	
	public boolean isIntentAvailable(Context context, Intent intent) {  
	    final PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,   PackageManager.GET_ACTIVITIES);  
	    return list.size() > 0;
	} 
			
	private void close() {
		if(null!=connection){
			connection.disconnect();
		}
		if(null!=inputStream){
			try {
				inputStream.close();
			} catch (IOException e) {
				inputStream=null;
				e.printStackTrace();
			}
		}
		if(null!=outputStream){
			try {
				outputStream.close();
			} catch (IOException e) {
				outputStream=null;
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * The installer opened by ACTION_VIEW reads the APK through ApkProvider's URI with the read
	 * grant. The new-task flag is needed because a service has no activity task.
	 */
	public void setup() {
		if (frombaidu) {
			StatService.onEvent(getApplication(), "id_download_finish_zhushou", "下载百度手机助手完成次数");
		}
		Intent intent=new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(ApkProvider.getUri(this, downloadFile),type);
		startActivity(intent);
	}
	
	/**
	  * 创建文件
	  *
	  * @throws IOException
	  */
	public File createSDFile(String fileName) throws IOException {
		 File file = new File(fileName);
		 if(!file.exists())
		        file.createNewFile();
      return file;
	}
	    
		// 删除一个文件
		public void delFile(String filepath) {
			File myFile = new File(filepath);
			if (myFile.exists()) { // 如果文件存在
				myFile.delete(); // 删除
			}
		}
    /**
     * 创建目录
     *
     * @param dirName
     */
    public File createSDDir(String dirName) {
        if (dirName == null)
            dirName = "";
        File dir = new File(dirName);
        dir.mkdirs();
        return dir;
    }
    
}
