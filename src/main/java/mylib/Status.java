/*
 * Coordinates the node: it keeps SLOTS download slots, requests tasks from the task server, and
 * passes finished downloads to encoding and upload. Field initializers create the data folder
 * before the constructor stops other running copies of the jar. RUN is meant to be called
 * repeatedly. The first call, while UID is null, only runs COLD_START, which loads or creates the
 * UID and refills the slots from data/<id>/json files. Later calls walk the slots: a downloaded
 * slot (status 2) is handed to the shared FFMPEG and to uploadHLS, and a slot whose kinopoisk_id
 * is -1 gets a new task that is saved and downloaded.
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Status 
{	
	/**
	 * The number of torrent slots, and so the number of tasks held at once.
	 */
	static final int SLOTS = 3;
	
	public Status()
	{
		// Instance field initializers run before this body, so the data folder already exists and
		// PID is known before other instances are killed.
		KILL_OLD_TREE();
	}
	
	/**
	 * The runtime name has the form "pid@host"; the part before "@" is this JVM's process id.
	 */
	private long PID = Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
	private String PATH = System.getProperty("user.dir") + "/";
	/**
	 * Null until COLD_START sets it; RUN treats null as a sign that startup has not happened yet.
	 */
	public static String UID = null;
	/**
	 * Task server host, read from the "server" system property with a built-in default.
	 */
	public static String SERVER = System.getProperty("server", "203.0.113.10"); //адрес сервера задач
	private boolean NO_DATA_FOLDER = NO_DATA_FOLDER();
	/**
	 * Static and shared; TORRENT_CONSTRUCT fills only the slots that are null.
	 */
	public static Torrent[] torrent = new Torrent[SLOTS];
	private FFMPEG ffmpeg = new FFMPEG();
	/**
	 * Static so the FFMPEG worker thread can reach it as Status.uploadHLS.
	 */
	public static UploadHLS uploadHLS = new UploadHLS();
	
	public void LOG(Object string)
	{
		try
		{
			System.out.println(string.toString());
		}
		catch(NullPointerException e)
		{
			System.out.println("LOG->NULL");
		}
	}
	/**
	 * Sleeps the given milliseconds, and an interrupt just ends the sleep early.
	 */
	public void TIMEOUT(int int_timeout_millis)
	{
		try 
		{
			TimeUnit.MILLISECONDS.sleep( int_timeout_millis );
		} 
		catch (InterruptedException e) 
		{
			
		}
	}	
	/**
	 * Creates the data folder through the Windows shell, then returns true only if the folder
	 * still does not exist.
	 */
	private boolean NO_DATA_FOLDER() //создать папку для хранения данных
	{
		try
		{
			List<String> argList = new ArrayList<String>();
			argList.add("cmd");
			argList.add("/c");
			argList.add("mkdir");
			argList.add("\""+PATH+"data\"");
			
			ProcessBuilder processBuilder = new ProcessBuilder(argList);
			Process process = processBuilder.start();
			process.waitFor();
		}
		catch(Exception e)
		{
			
		}
		return !new File(PATH+"data").exists();
	}
	/**
	 * MD5 of the current unix seconds in hex, saved to the UID file. BigInteger drops leading
	 * zeros, so the string can be shorter than 32 characters; any failure returns null.
	 */
	private String GENERATE_UID() //когда нет uid, генерируем его
	{
		try
		{
			String s = String.valueOf(NOWUNIX());
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(s.getBytes(),0,s.length());
			File file = new File(PATH+"UID");
			file.getParentFile().mkdirs();
			
			String str = new BigInteger(1,m.digest()).toString(16);
			
	        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
	        writer.write(str);
	        writer.close();
			return str;
		}
		catch(Exception e)
		{
			return null;
		}
	}	
	/**
	 * Creates the UID file if it is missing, then loads its first line into UID; errors leave UID
	 * unchanged.
	 */
	private void READ_UID()
	{
		try
		{
			//смотрим, есть ли у нас файл на диске, если нет - генерируем
			if (!new File(PATH+"UID").exists())
				GENERATE_UID();
			
			//читаем файл с uid
			FileInputStream fstream = new FileInputStream(PATH+"UID");
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			UID = br.readLine();
			br.close();
		}
		catch(Exception e)
		{
		
		}
	}	
	private long NOWUNIX()
	{	
		return System.currentTimeMillis()/1000;
	}	
	private void TORRENT_CONSTRUCT()
	{
		for (int i=0;i<torrent.length;++i)
			if (torrent[i]==null)
				torrent[i]=new Torrent();
	}	
	/**
	 * Sends a multipart form with ask=task, the uid and the number of tasks wanted, and expects a
	 * JSON array back. A network error or an empty body returns null.
	 */
	private JsonArray GET_TORRENT_TASKS(int number_of_files)  //получить JsonArray с задачами
	{
		OkHttpClient client = new OkHttpClient();
		Response response=null;
		Request request=null;
		RequestBody requestBody=null;
		String answer = null;
		
		requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
			.addFormDataPart("ask","task")
			.addFormDataPart("uid",UID)
			.addFormDataPart("get",String.valueOf(number_of_files)).build();
		request = new Request.Builder().url("http://"+SERVER+"/post.php").post(requestBody).build();
		
		try 
		{
			response = client.newCall(request).execute();
			answer = response.body().string();
		} 
		catch (Exception e) 
		{
			return null;
		}
		response.close();
		
		if (answer==null || answer.isEmpty())
			return null;
		
		return new JsonParser().parse(answer).getAsJsonArray();
	}
	/**
	 * Writes the task as one line to data/<kinopoisk_id>/json, the line FFMPEG.HLS and COLD_START
	 * parse. A non-numeric id makes Gson's getAsInt throw NumberFormatException, and the task is
	 * then rejected.
	 */
	private boolean SAVE_TORRENT_TASK(JsonObject jsonObject)
	{
		try
		{
			int kinopoisk_id;
			try
			{
				kinopoisk_id = jsonObject.get("kinopoisk_id").getAsInt();
			}
			catch(NumberFormatException e)
			{
				return false;
			}
			File file = new File(PATH+"data/"+kinopoisk_id+"/json");
			file.getParentFile().mkdirs();
			
			String str = jsonObject.toString();
			
	        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
	        writer.write(str);
	        writer.close();
	        
	        return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Runs once per start. Each directory in data fills the next slot in listing order; slots with
	 * a loaded marker get status 2 and the rest restart their download.
	 */
	private void COLD_START()
	{
		try
		{
			//получаем uid
			READ_UID();
			if (UID==null)
			{
				UID = GENERATE_UID();
				if (UID==null)
					return;
			}
			
			//конструктор торрент массива
			TORRENT_CONSTRUCT();
			int counter=0;
			
			// Only directories are used; a directory without a readable json file throws, and the
			// catch ends the scan.
			for(File file : new File(PATH+"data").listFiles()) 
			{
				String str_path = null;
			    if (file.isDirectory())
			    {
			    	str_path=file.getAbsolutePath()+"/";
			    	FileInputStream fstream = new FileInputStream(str_path+"json");
			    	BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			    	JsonObject jsonObject = new JsonParser().parse(br.readLine()).getAsJsonObject();
			    	fstream.close();
					br.close();
					
					// counter indexes the slots, so at most SLOTS directories are loaded; one more
					// raises an index error, which the catch turns into the end of the scan.
					torrent[counter].kinopoisk_id=jsonObject.get("kinopoisk_id").getAsInt();
					torrent[counter].sound_id=jsonObject.get("sound_id").getAsInt();
					torrent[counter].file_id=jsonObject.get("file_id").getAsInt();
					torrent[counter].file_path=jsonObject.get("file_path").getAsString();
					
					if (new File(PATH+"data/"+torrent[counter].kinopoisk_id+"/loaded").exists()) //если файл скачан
						torrent[counter].status=2;
					else //если файл не скачан
						torrent[counter].DOWNLOAD();
					++counter;
			    }
			}
		}
		catch(Exception e)
		{
			
		}
	}
	/**
	 * Lists Java processes with jps and kills every one whose main jar is MASTER_JAR.jar and whose
	 * pid is not this process's.
	 */
	private void KILL_OLD_TREE()
	{
		try
		{
			List<String> argList = new ArrayList<String>();
			argList.add("jps");
			argList.add("-l");
			argList.add("-m");
	
			ProcessBuilder processBuilder = new ProcessBuilder(argList);
			Process process = processBuilder.start();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()),1);
			//тут нужно получить список процессов с именем master_jar
			String line,rPID = "",rName="";
			while ((line = bufferedReader.readLine()) != null)
			{
				// A jps line looks like "<pid> <main class or jar> <args>"; lines with a single
				// token are skipped.
				if ((line.split(" ")).length>1)
				{
					
					rPID = line.split(" ")[0];
					rName = line.split(" ")[1];
					if (!rPID.equals(String.valueOf(PID)) && rName.equals("MASTER_JAR.jar"))
					{
						//завершаем ранее запущенный экземпляр
						TASKKILL(Long.parseLong(rPID));
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	/**
	 * taskkill with /T also kills the target's child processes, and /F forces it; the wait makes
	 * killing finish before startup continues.
	 */
	private void TASKKILL(long killPID)
	{
		try
		{
			LOG("OLD PID: "+killPID);
			List<String> argList = new ArrayList<String>();
			argList.add("taskkill");
			argList.add("/PID");
			argList.add(String.valueOf(killPID));
			argList.add("/T");
			argList.add("/F");
	
			ProcessBuilder processBuilder = new ProcessBuilder(argList);
			Process process = processBuilder.start();
			LOG("wait..........");
			process.waitFor();
			
			LOG("OLD PID KILLED: "+killPID);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Each call makes at most one task request per empty slot.
	 */
	public void RUN() //метод проверки и запуска процессов FFMPEG и загрузки HLS
	{
		LOG("mylib.Status.RUN()");
		//проверка, если уид нет, вызываем начальный метод
		if (UID==null)
		{
			COLD_START();
			return;
		}
		
		//status = 2; //скачан
		for (Torrent k :torrent)
		{
			LOG("mylib.Status.RUN(+): torrent:"+k.kinopoisk_id+" | status:"+k.status);
			// Status 2 means the download is finished. HLS may still choose an older unfinished id
			// over this one, and the upload starts only while no upload is running.
			if (k.status==2)
			{
				if (!ffmpeg.status)
				{
					ffmpeg.HLS(k.kinopoisk_id);
				}
				
				if (!uploadHLS.Process_Status)
					uploadHLS.Upload_FROM_KP_ID(k.kinopoisk_id);
			}
			
			// The slot is empty. If no task arrives, or the task cannot be saved, it stays empty
			// until the next RUN.
			if (k.kinopoisk_id==-1)
			{
				LOG("===ПУСТОЙ СЛОТ, НУЖНА ЗАДАЧА===");
				JsonArray jsonArray = GET_TORRENT_TASKS(1);
				if (jsonArray==null || jsonArray.size()==0)
					continue;
				JsonObject jsonObject = jsonArray.get(0).getAsJsonObject();
				if (!SAVE_TORRENT_TASK(jsonObject)) //kinopoisk_id не число, задачу не храним
					continue;
				k.kinopoisk_id=jsonObject.get("kinopoisk_id").getAsInt();
				k.sound_id=jsonObject.get("sound_id").getAsInt();
				k.file_id=jsonObject.get("file_id").getAsInt();
				k.file_path=jsonObject.get("file_path").getAsString();
				k.DOWNLOAD();
			}
		}
		
		
	}
	
}
