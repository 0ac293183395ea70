/*
 * Uploads a title's HLS folders to a server and, once the server confirms them all, deletes the
 * title's local data. Upload_FROM_KP_ID reads the "hls" array from data/<kp_id>/json and hands the
 * first entry that is marked "_complete" but not "_uploaded" to Upload_Single_HLS.
 * Upload_Single_HLS posts each file of that folder on a background thread, writes an "_uploaded"
 * marker when every file was acknowledged, then calls ALL_UPLOADED_AND_DELETE. That method checks
 * all markers, asks the server to confirm each folder by file count, then removes the folder
 * through REMOVE_FOLDER and resets the matching Status.torrent entry. Process_Status, shared by
 * caller and worker, makes new upload requests return early while one is running.
 */
package mylib;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadHLS {

	/**
	 * A null argument throws inside toString, so a fixed placeholder is printed instead.
	 */
	private void LOG(Object string) {
		try {
			System.out.println(string.toString());
		}catch(NullPointerException err) {
			System.out.println("LOG->NULL");
		}
		
	}
	
	private String PATH = System.getProperty("user.dir") + "/";
	/**
	 * One slot per file of the folder being uploaded, set to 1 when the server reports success for
	 * that index; reallocated on each upload.
	 */
	private int[] Uploaded;
	
	/**
	 * An interrupt ends the sleep early and is otherwise ignored.
	 */
	private void TIMEOUT(int time) {
		try {
			TimeUnit.MILLISECONDS.sleep(time);
		} catch (InterruptedException e) {	}
	}
	
	/**
	 * The json file's first line must hold a whole JSON object with an "hls" array; any exception
	 * is swallowed silently. Example: hls [1,2,3], 1 has "_uploaded", 2 has "_complete": folder 2
	 * is uploaded and 3 waits for a later call.
	 */
	public void Upload_FROM_KP_ID(int kp_id) {
		try {
			LOG("Upload_FROM_KP_ID()");
			FileInputStream fstream = new FileInputStream(PATH+"/data/"+kp_id+"/json");
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			JsonObject jsonObject = new JsonParser().parse(br.readLine()).getAsJsonObject();
			JsonArray jsonArray = jsonObject.get("hls").getAsJsonArray();
			fstream.close();
			br.close();
			
			// Counts entries already marked uploaded; the log at the end fires only when every
			// entry is.
			int i = 0;
			for (Object object : jsonArray) {
				if(new File(PATH + "data/" + kp_id + "/hls/" + object + "_uploaded").exists()) {
					i++;
					continue;
				}
				if(new File(PATH + "data/" + kp_id + "/hls/" + object + "_complete").exists()) {
					// The entry must parse as an int; the loop stops after starting one upload.
					Upload_Single_HLS(kp_id, Integer.parseInt(object.toString()));
					break;
				}
			}
			if(i == jsonArray.size()) {
				LOG("ЧТО ТО НЕ ТАК");
			}
			LOG("Upload_FROM_KP_ID() EXIT");
		}catch(Exception err) {
		}
	}
	
	public boolean Process_Status;
	private boolean Save_Uploaded; //сохранять или нет результат загрузки hls.
	
	/**
	 * Returns at once if an upload is in progress; otherwise the work runs on a new thread.
	 */
	public void Upload_Single_HLS(int kp_id, int hls) {
		LOG("mylib.UploadHLS.Upload_Single_HLS(" + kp_id + ")");
		if(Process_Status) return;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Process_Status = true;
					OkHttpClient client = new OkHttpClient();
					Response response = null;
					Request request = null;
					File[] list_files;
					String HLS_FOLDER = PATH + "data/" + kp_id + "/hls/" + hls;
					// listFiles gives null for a missing folder, so the next line throws and the
					// generic handler logs it.
					list_files = new File(HLS_FOLDER).listFiles();
					Uploaded = new int[list_files.length];
					
					for(int i=0;i<list_files.length;i++) {
						RequestBody requestBody = new MultipartBody.Builder()
								.setType(MultipartBody.FORM)
								.addFormDataPart("ask", "upload")
							    .addFormDataPart("uid", Status.UID)
							    .addFormDataPart("kp_id", kp_id+"")
							    .addFormDataPart("hls", hls+"")
							    .addFormDataPart("array_id", i+"")
							    .addFormDataPart("uploaded_file", list_files[i].getName(),
							      RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), new File(list_files[i].getAbsolutePath())))
							    .build();
						
						request = new Request.Builder()
								.url("http://"+Status.SERVER+"/post.php")
								.post(requestBody)
								.build();
						
						response = client.newCall(request).execute();
					    String string = response.body().string();
					    JsonParser parser = new JsonParser();
					    JsonObject object = parser.parse(string).getAsJsonObject();
					    response.close();
					    // The reply must contain a boolean "status" and an int "array_id",
					    // otherwise parsing throws and the remaining files are not sent.
					    if(object.get("status").getAsBoolean()) {
					    	Uploaded[object.get("array_id").getAsInt()] = 1;
					    }
					}
					// The marker is written only if all slots are 1; a single failed file leaves
					// the folder unmarked, so a later call resends the whole folder.
					Save_Uploaded = true;
					for(int i=0;i<Uploaded.length;i++) {
						if(Uploaded[i] == 0) {
							Save_Uploaded = false;
							break;
						}
					}
					
					if(Save_Uploaded) {
						// An empty file serves as the marker that Upload_FROM_KP_ID and
						// ALL_UPLOADED_AND_DELETE check for.
						File file = new File(HLS_FOLDER + "_uploaded");
						file.getParentFile().mkdirs(); 
						BufferedWriter writer = new BufferedWriter(new FileWriter(file));
						writer.close();
					}	
					
					LOG("mylib.UploadHLS.Upload_Single_HLS(" + kp_id + ") SUCESS UPLOADED NEXT-> CHECK DELETE");
					// Runs after every attempt, even a partial one, because it repeats its own
					// checks before deleting anything.
					ALL_UPLOADED_AND_DELETE(kp_id);
				} catch (ConnectException err) {
					LOG("NO CONNECT");
				} catch (SocketTimeoutException err) {
					LOG("BAD CONNECT SOCKET");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Clears the busy flag on success and on every failure, so the next call can
					// start.
					Process_Status = false;
				}
			}
		});

		thread.start();
		// No join: the caller waits 100 ms and returns while the upload continues.
		TIMEOUT(100);
	}

	/**
	 * Deletes only if every entry has "_complete", an "hls_complete" marker exists, every entry
	 * has "_uploaded", and the server confirms each folder.
	 */
	private void ALL_UPLOADED_AND_DELETE(int kp_id) {
		try {
			LOG("mylib.UploadHLS.ALL_UPLOADED_AND_DELETE(" + kp_id + ")");
			if(!new File(PATH + "data").exists()) return; 
			if(!new File(PATH + "data/" + kp_id).exists()) return;  
			if(!new File(PATH + "data/" + kp_id+"/hls").exists()) return;  
			FileInputStream fstream = new FileInputStream(PATH+"data/"+kp_id+"/json");
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			JsonObject jsonObject = new JsonParser().parse(br.readLine()).getAsJsonObject();
			JsonArray jsonArray = jsonObject.get("hls").getAsJsonArray();
			fstream.close();
			br.close();
			for (Object hls_name : jsonArray) {
				LOG(PATH + "data/" + kp_id + "/hls/" + hls_name.toString() + "_complete");
				if(!new File(PATH + "data/" + kp_id + "/hls/" + hls_name.toString() + "_complete").exists()) {
					LOG("mylib.UploadHLS.ALL_UPLOADED_AND_DELETE(" + kp_id + "): exit "+ hls_name.toString() + "_complete");
					return;
				}
			}
			if(!new File(PATH + "data/" + kp_id + "/hls/hls_complete").exists()) {
				LOG("mylib.UploadHLS.ALL_UPLOADED_AND_DELETE(" + kp_id + "): exit hls_complete");
				return;
			}
			for (Object hls_name : jsonArray) {
				if(!new File(PATH + "data/" + kp_id + "/hls/" + hls_name.toString() + "_uploaded").exists()) {
					LOG("mylib.UploadHLS.ALL_UPLOADED_AND_DELETE(" + kp_id + "): exit _uploaded");
					return;
				}
			}
			LOG("mylib.UploadHLS.ALL_UPLOADED_AND_DELETE(" + kp_id + "): OkHttpClient");
			OkHttpClient client = new OkHttpClient();
			Response response = null;
			Request request = null;
			for(Object hls_name : jsonArray) {
				LOG("mylib.UploadHLS.ALL_UPLOADED_AND_DELETE(" + kp_id + "): check_upload: Start");
				// Local file count, sent so the server can compare it with what it received for
				// this folder.
				int size = new File(PATH + "data/" + kp_id + "/hls/" + hls_name.toString()).list().length;
				RequestBody requestBody = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart("ask", "check_upload")
					    .addFormDataPart("uid", Status.UID)
					    .addFormDataPart("kp_id", kp_id+"")
					    .addFormDataPart("hls", hls_name.toString())
					    .addFormDataPart("size", size+"")
					    .build();
						

				
				request = new Request.Builder()
						.url("http://"+Status.SERVER+"/post.php")
						.post(requestBody)
						.build();
				
				response = client.newCall(request).execute();
				String string = response.body().string();
				response.close();
				LOG("mylib.UploadHLS.ALL_UPLOADED_AND_DELETE(" + kp_id + "): OkHttpClient Body:" + string);
				JsonParser parser = new JsonParser();
			    JsonObject object = parser.parse(string).getAsJsonObject();
			    // The first folder the server does not confirm stops the method and keeps all
			    // local data.
			    if(!object.get("uploaded").getAsBoolean()) {
			    	LOG("mylib.UploadHLS.ALL_UPLOADED_AND_DELETE(" + kp_id+"): НЕЛЬЗЯ УДАЛИТЬ ПАПКУ HLS:" + kp_id);
			    	return;
			    }
			}
			
			LOG("mylib.UploadHLS.ALL_UPLOADED_AND_DELETE(" + kp_id+"): МОЖНО УДАЛИТЬ ПАПКУ HLS:" + kp_id);
			// After a successful removal only the first torrent entry whose id matches is reset.
			if(REMOVE_FOLDER(PATH + "data/" + kp_id)) {
				for(int i=0;i<Status.torrent.length;i++) {
					LOG("NULL STATUS TORRENT OF:" + Status.torrent[i].kinopoisk_id);
					if(Status.torrent[i].kinopoisk_id == kp_id) { 
						Status.torrent[i].NULL();
						break;
					}	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG("ALL_UPLOADED_AND_DELETE - EXCEPTION");
		}
	}
	
	/**
	 * Runs cmd.exe "RD /S /Q", so it works only on Windows; success is judged by whether the path
	 * still exists, not by the exit code.
	 */
	private boolean REMOVE_FOLDER(String path) {
		try {
			LOG("REMOVE_FOLDER: " + path);
				List<String> argList = new ArrayList<String>();
				argList.add("cmd.exe");
				argList.add("/c");
				argList.add("RD");
				argList.add("/S");
				argList.add("/Q");
				argList.add(path);
				ProcessBuilder processBuilder = new ProcessBuilder(argList);
				Process process = processBuilder.start();
				process.waitFor();
				if(new File(path).exists()) {
					return false;
				} else {
					LOG("REMOVE_FOLDER TRUE: " + path);
					return true;
				}
		} catch (Exception e) {
			// Any failure, including a process that cannot start, counts as not removed.
			return false;
		}
	}
}
