/*
 * Records a short SOS video clip and uploads it. onCreate opens and unlocks the camera, then hands
 * the camera to a MediaRecorder configured to write TransID.mp4 under IIRIMGVDO. Once the preview
 * surface exists, surfaceCreated prepares and starts the recorder and an 11-second countdown. When
 * the countdown finishes, it stops and releases the recorder and camera, starts UploadTask and
 * closes the screen. UploadTask posts the file as multipart and shows a toast built from the JSON
 * reply.
 */
package com.solnenor.abhayam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solnenor.abhayam.application.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SOSVideoRecording extends Activity implements SurfaceHolder.Callback
{
	SurfaceHolder surfaceHolder;
	MediaRecorder mediaRecorder;
	Camera mCamera;
	boolean recording;
	Button myButton;
	String transid;
	public String sosVdoPath;
	/**
	 * Built once, when the class loads, from MyApplication.MAIN_URL.
	 */
	static String Serverpath = MyApplication.MAIN_URL + "abhayamnew.svc/uploadsosfile";
	
	int rduration;
	TextView txtTimer;
	LayoutInflater controlInflater = null;
	/**
	 * Created with the screen; only showTimer, reached from the hidden button, schedules work on
	 * it.
	 */
	Timer timer = new Timer();
	CountDownTimer countDown;
	@Override
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.iir_recording);

		//Enable network connection on main thread
		if(android.os.Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		recording = false;
		// Must be read before initMediaRecorder, because it names the output file; a missing extra
		// gives "null.mp4".
		transid=getIntent().getStringExtra("TransID");
		try
		{
			mCamera = Camera.open();
			mCamera.setDisplayOrientation(90);
			// Unlocking lets the MediaRecorder use the camera through setCamera below. If opening
			// fails, the screen closes before any recorder exists.
			mCamera.unlock();
		}
		catch(Exception e)
		{
			finish();
			return;
		}
		
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(mCamera);
		// Sources, profile and output file are set here; prepare waits until the preview surface
		// is created.
		initMediaRecorder();

		SurfaceView myVideoView = (SurfaceView)findViewById(R.id.videoview);
		surfaceHolder = myVideoView.getHolder();
		// surfaceCreated drives the recording start, so no user action is needed.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
       

        //-------------INITIALIZE VIDEO CONTROL OVERLAY PART--------------------
        controlInflater = LayoutInflater.from(getBaseContext());
        View viewControl = controlInflater.inflate(R.layout.iir_camera_control, null);
        View viewControl1 = controlInflater.inflate(R.layout.iir_video_button, null);
        ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        this.addContentView(viewControl, layoutParamsControl);
        this.addContentView(viewControl1, layoutParamsControl);
       
       	txtTimer = (TextView)findViewById(R.id.txtShowTimer);
        txtTimer.setText("");
        txtTimer.setTextColor(Color.RED);

        TextView txtHead = (TextView)findViewById(R.id.txtIIRMainTag);
      	TextView txtLbl=(TextView) findViewById(R.id.txtIIRSecondTag);
      	txtHead.setText("SOS");
        txtLbl.setText("Record video clip to send SOS report");
        
		myButton = (Button)findViewById(R.id.mybutton);	
		// The manual start/stop button is hidden, so recording runs only on the countdown.
		myButton.setVisibility(View.GONE);
		myButton.setOnClickListener(myButtonOnClickListener);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	public void surfaceCreated(SurfaceHolder holder) 
	{
		// Recording begins as soon as the preview surface is available.
		prepareMediaRecorder();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {}

	@SuppressLint("NewApi")
private void initMediaRecorder() 
	{
        // Creates the folder that both the output path and the upload read from.
        File myDirectory = new File(Environment.getExternalStorageDirectory(), "IIRIMGVDO");
        if(!myDirectory.exists()) 
        {
               myDirectory.mkdirs();
        }
     // file name 
        sosVdoPath=transid+".mp4";
        try
		{
			// MediaRecorder needs the audio and video sources set before setProfile, which then
			// fixes the format, encoders and frame size.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			
			CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			mediaRecorder.setProfile(camcorderProfile);
			mediaRecorder.setOutputFile("/sdcard/IIRIMGVDO/"+sosVdoPath);
			// The recorder caps itself at 10000 ms, one second before the countdown below ends.
			mediaRecorder.setMaxDuration(10000);
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}

	}

	private void prepareMediaRecorder() 
	{
		// The preview display must be set before prepare is called.
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		try 
		{
			mediaRecorder.prepare();
			try 
			{
				mediaRecorder.start();
				recording = true;
				// The countdown runs 11000 ms with 1000 ms ticks. The first tick at about 10999 ms
				// shows 10999/1000 = 10, and later ticks count down toward 1.
				countDown = new CountDownTimer(11000,1000)
				{
					int cntTime = 10;
					
	                 public void onTick(long millisUntilFinished)
	                 {	                	
	                	//int is used to chop off all decimals       
	                	int seconds = (int) (millisUntilFinished / 1000) % 60 ;	
	                	txtTimer.setText(Integer.toString(seconds));                	
	                 }
	                 public void onFinish() 
	                 {	                	
	                	// The recorder is stopped and released before the camera, then the upload
	                	// starts before the screen finishes.
	                	mediaRecorder.stop();
						mediaRecorder.release();
						mCamera.release();	
						// The task reads sosVdoPath from this activity even after it has finished.
						UploadTask upTask=new UploadTask();
						upTask.execute();
						finish();
	                 }
	      }.start();
			}
			catch (IllegalStateException e) 
		{
		e.printStackTrace();
		}
	
		}   
	
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Toggles between stopping and starting the recorder and swaps the button image. It is
	 * reachable only through the hidden button.
	 */
	private View.OnClickListener myButtonOnClickListener=
	new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(recording)
			{
				mediaRecorder.stop();
				mediaRecorder.release();
				mCamera.release();
				timer.cancel();
				myButton.setBackgroundResource(R.drawable.startrec);			
			}
			else
			{
				try 
				{
					mediaRecorder.start();
					recording = true;
					myButton.setBackgroundResource(R.drawable.stoprec);
					showTimer();
				} 
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	@Override
	public void onBackPressed() 
	{
		if(recording)
		{
			// The countdown would stop the released recorder again and upload the clip.
			if(countDown!=null)
				countDown.cancel();
			// Back stops and releases the recorder and camera without uploading the clip.
			mediaRecorder.stop();
			mediaRecorder.release();
			mCamera.release();
		}
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() 
	{
		// Ends the timer's thread, made with the screen whether or not it ran.
		timer.cancel();
		super.onDestroy();
	}
	
	//Function for showing timer
	public void showTimer()
	{	
		// The Timer thread posts each update to the UI thread. Values are unpadded: the first run
		// shows "00:0:0", and the 61st shows "00:1:0".
		timer.scheduleAtFixedRate(new TimerTask() 
		{      
			int sec = 0, min = 0, hour = 0;

			@Override
			public void run()
			{
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						txtTimer.setText("00:"+min+":"+sec);						
						if(sec == 59)
						{
							sec=0;
							min++;
						}
						else
							sec++;
					}
				});
			}
		},1000,1000);
	}
	
	/**
	 * Posts the recorded clip and turns the JSON reply into the toast text.
	 */
	public class UploadTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
		String result = "";			
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpost = new HttpPost(Serverpath);           
	        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        // The clip is sent as the multipart part "fileContents".
	        entity.addPart("fileContents", new FileBody(new File("/sdcard/IIRIMGVDO/"+sosVdoPath)));
	        httpost.setEntity(entity);
	        HttpResponse response = httpclient.execute(httpost);
	        String resp = response.toString();
	        System.out.println("response=="+resp);

	        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String statusLine = "";
		    // Only the last line of the body is kept, so a multi-line reply yields its final line.
		    while((statusLine= rd.readLine()) != null)
		    {
		    	Log.d("****Status Line***", "Webservice: " + statusLine);
		    	result = statusLine;		    
		    }
		    System.out.println("result=="+result);
		}
	     catch (Exception e)
	     {
	       // Any network or IO failure leaves the result empty, so null is returned.
	       result = "";
	     }
		
		String res=null;
		if(result != null && !result.equals(""))
		{
			try
			{
				JSONObject obj = new JSONObject(result); 
				// The reply is expected to look like
				// {"uploadsosfileResult":[{"Response_Bool":..,"Response_Message":..}]}, and only
				// the first element is read.
				JSONArray jArray = obj.getJSONArray("uploadsosfileResult");
				JSONObject obj1 = jArray.getJSONObject(0);
				Boolean bol = obj1.getBoolean("Response_Bool");
				String strRes = obj1.getString("Response_Message");
				if(bol)
					res="SOS voice file send";
				else
					res="Failed to send SOS voice file";
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				// A body that is not JSON of that shape is shown raw.
				res=result;
			}
		}
		return res;
		}
		@Override
	    protected void onPostExecute(String result)
		{
			// The application context is used because the activity has already finished by now.
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				
		}
	}
}
