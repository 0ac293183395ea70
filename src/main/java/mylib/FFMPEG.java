/*
 * Converts one downloaded video at a time into HLS renditions by running an external encoder
 * process. HLS picks the id to work on, reads data/<id>/json, builds the hls table of heights and
 * their states, and starts a worker thread for the first height that is still pending. The worker
 * runs the encoder and reads its stderr to track progress. FFMPEG_ALIVE runs beside it and kills
 * the encoder after a long silence. On success the worker writes a per-height marker, calls
 * HLS_COMPLETE and starts the upload through Status.uploadHLS. The status, process, hls and
 * unix_check fields are shared between the calling thread and these two threads.
 */
package mylib;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FFMPEG {
	/**
	 * The running encoder process; the worker thread that starts it and the FFMPEG_ALIVE watchdog
	 * both read it.
	 */
	private Process process;
	private String PATH = System.getProperty("user.dir") + "/";
	/**
	 * True from the encoder's start until it exits or fails to start; HLS returns at once while it
	 * is true, so only one encode runs at a time.
	 */
	public boolean status;
	/**
	 * The id whose HLS set is being completed; -1 until the first HLS call.
	 */
	private int old_kp_id = -1;
	/**
	 * One row per requested height: [0] is the height, [1] is the state, where 0 is pending, 1 is
	 * encoding, 2 is done (marker present) and 3 means the encoder exited nonzero.
	 */
	private int[][] hls;
	private String file_path;
	/**
	 * Unix seconds of the last encoder progress line; the watchdog measures silence from it, and
	 * the worker resets it to -1 when it finishes.
	 */
	private long unix_check;
	
	private void LOG(Object string)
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
	private long NOWUNIX()
	{	
		return System.currentTimeMillis()/1000;
	}
	/**
	 * Canonical paths resolve ".." and links; the appended separator stops base "data/12" from
	 * accepting the sibling "data/123", and a child of "../7/x" resolves outside the base and
	 * gives false.
	 */
	private boolean INSIDE(File base, String child) throws IOException
	{
		String basePath = base.getCanonicalPath() + File.separator;
		return new File(base, child).getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Called repeatedly with a candidate id; it starts at most one encoder thread per call and
	 * swallows every error.
	 */
	public void HLS(int kinopoisk_id) 
	{
		//если status = true, значит процесс запущен, ничего не делаем
		//если status = false, идем анализировать, что можно сделать
		int kp_id=kinopoisk_id;
		LOG("mylib.FFMPEG.HLS("+kp_id+")");
		try 
		{
			if (status)
				return;
			//значит процесс ffmpeg не запущен
			//анализируем
			
			if (old_kp_id==-1)
				old_kp_id=kp_id;
			else
			{
				// An unfinished earlier id wins. If old_kp_id is 5 with no hls_complete and HLS(7)
				// is called, work stays on 5; once 5 has hls_complete, old_kp_id becomes 7. After
				// this block kp_id and old_kp_id are equal in every branch, and HLS_COMPLETE
				// builds its path from old_kp_id.
				if (new File(PATH+"/data/"+old_kp_id).exists())
				{
					//проверяем, есть ли у прежнего ид hls_complete
					//если нет, значит не все хлс были созданы
					//по этой причине продолжаем со старым ид, принудительно
					//иначе наследуем от нового ид
					if (!new File(PATH+"/data/"+old_kp_id+"/hls/hls_complete").exists())
					{
						kp_id=old_kp_id;
					}
					else
					{
						old_kp_id=kp_id;
					}
						
				}
				else
				{
					old_kp_id=kp_id;
				}
			}
			LOG("mylib.FFMPEG.HLS("+kp_id+") | old_kp_id:"+old_kp_id);
			
			//проверка, если в папке уже есть hls_complete
			if (new File(PATH+"/data/"+kp_id+"/hls/hls_complete").exists())
			{
				LOG("mylib.FFMPEG.HLS("+kp_id+") " + "COMPLETE:true" + " | все задачи выполнены, HLS("+kp_id+") выполняться не будет");
				return;
			}
			//читаем файл с инфой по ид
			FileInputStream fstream = new FileInputStream(PATH+"/data/"+kp_id+"/json");
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			// Only the first line is parsed; Status.SAVE_TORRENT_TASK writes the whole object as
			// one line.
			JsonObject jsonObject = new JsonParser().parse(br.readLine()).getAsJsonObject();
			fstream.close();
			br.close();
			
			//используя эту инфу собираем данные в свои переменные
			file_path=jsonObject.get("file_path").getAsString();
			// file_path is taken as relative to data/<id>, and the id is skipped when it resolves
			// outside that folder.
			if (!INSIDE(new File(PATH+"data/"+kp_id), file_path))
			{
				LOG("mylib.FFMPEG.HLS("+kp_id+") | file_path вне папки данных");
				return;
			}
			// The table is rebuilt on every call: all states start at 0, and heights whose
			// <height>_complete marker exists become 2.
			hls = new int[jsonObject.get("hls").getAsJsonArray().size()][2];
			
			//проверка всех разрешений, есть ли они в папке
			for (int i=0;i<jsonObject.get("hls").getAsJsonArray().size();++i)
			{
				hls[i][0]=jsonObject.get("hls").getAsJsonArray().get(i).getAsInt();
				//проверяем в папке разрешение, если HLS уже создан
				if (new File(PATH+"/data/"+kp_id+"/hls").exists())
				{
					if (new File(PATH+"/data/"+kp_id+"/hls/"+hls[i][0]+"_complete").exists())
						hls[i][1]=2;
				}
			}
			//вызываем hls_complete
			HLS_COMPLETE();
			// Only the first pending height gets an encoder; the rest wait for later HLS calls,
			// because status blocks new starts while one runs.
			for (int i=0;i<hls.length;++i)
			{
				if (hls[i][1]==0)
				{
					//вызываем поток, который будет кодировать
					HLS_START_THREAD(kp_id,file_path,i,jsonObject.get("sound_id").getAsInt());
					
					LOG("mylib.FFMPEG.HLS_START_THREAD("+kp_id+")");
					break;
				}
			}
			TimeUnit.MILLISECONDS.sleep(100);
			return;
			
		} 
		catch (Exception e) 
		{
			// A missing or unparsable json file, or a missing key, lands here; status is reset and
			// this call does nothing more.
			status = false;
			return;
		}
	}
	/**
	 * Runs in its own thread and reads the shared hls field, not a copy, so it sees whatever table
	 * HLS holds at that moment.
	 */
	private void HLS_START_THREAD(int kp_id,String file_path,int hls_array_index,int sound_id) //сам фмпег
	{
		Thread thread = new Thread(new Runnable() 
        {
            public void run() 
            {
            	
            	int size=hls[hls_array_index][0];
    			int width=0;
    			// Maps a height to its 16:9 width; any height other than the six listed leaves
    			// width at 0.
    			switch (size)
    			{
    				case 1080:
    				{
    					width=1920;
    					break;
    				}
    				case 720:
    				{
    					width=1280;
    					break;
    				}
    				case 480:
    				{
    					width=854;
    					break;
    				}
    				case 360:
    				{
    					width=640;
    					break;
    				}
    				case 240:
    				{
    					width=426;
    					break;
    				}
    				case 144:
    				{
    					width=256;
    					break;
    				}
    			}
    			
    			File file = new File(PATH+"data/"+kp_id+"/hls/"+size);
        		if (!file.exists())
        			file.mkdirs();
        		
        		List<String> argList = new ArrayList<String>();
				ProcessBuilder processBuilder;
				// The encoder binary is expected in the working directory. The arguments take the
				// video file from data/<id>/<file_path>, strip metadata and write an HLS playlist.
				argList.add(PATH+"ffmpeg.torrent.service");
				argList.add("-y");
				argList.add("-i");
				argList.add(PATH+"data/"+kp_id+"/"+file_path);
				argList.add("-map_metadata");
				argList.add("-1");
				// Stream 0 becomes the video, and stream sound_id from the json becomes the only
				// audio track.
				argList.add("-map");
				argList.add("0:0");
				argList.add("-map");
				argList.add("0:"+sound_id);
				argList.add("-ab");
				// Audio bitrate falls with the height: 192k at 1080, 128k at 720, 96k at 480 and
				// 64k below that.
				switch (size)
				{
				case 1080:
				{
					argList.add("192k");
					break;
				}
				case 720:
				{
					argList.add("128k");
					break;
				}
				case 480:
				{
					argList.add("96k");
					break;
				}
				case 360:
				{
					argList.add("64k");
					break;
				}
				case 240:
				{
					argList.add("64k");
					break;
				}
				case 144:
				{
					argList.add("64k");
					break;
				}
				}
				argList.add("-ar");
				argList.add("48000");
				
				argList.add("-ac");
				argList.add("2");
				argList.add("-acodec");
				argList.add("aac");
				argList.add("-r");
				argList.add("23.976");
				argList.add("-c:v");
				argList.add("h264_nvenc");
				argList.add("-vf");
				// Width is fixed and height follows the aspect ratio, rounded down to even. For a
				// 1920x800 source (a=2.4) at 720 the width is 1280, and 1280/2.4/2 = 266.67,
				// truncated to 266 and doubled to 532.
				argList.add("scale=\""+width+":trunc(ow/a/2)*2\",setsar=1:1");
				argList.add("-sws_flags");
				argList.add("lanczos");
				argList.add("-rc");
				argList.add("vbr_minqp");
				// Sets the peak video rate and buffer size for each height.
				switch (size)
				{
				case 1080:
				{
					argList.add("-maxrate");
					argList.add("1300K");
					argList.add("-bufsize");
					argList.add("1300K");
					
					break;
				}
				case 720:
				{
					argList.add("-maxrate");
					argList.add("850k");
					argList.add("-bufsize");
					argList.add("1000K");
					break;
				}
				case 480:
				{
					argList.add("-maxrate");
					argList.add("560k");
					argList.add("-bufsize");
					argList.add("1000K");
					break;
				}
				case 360:
				{
					argList.add("-maxrate");
					argList.add("430k");
					argList.add("-bufsize");
					argList.add("1000K");
					break;
				}
				case 240:
				{
					argList.add("-maxrate");
					argList.add("280k");
					argList.add("-bufsize");
					argList.add("1000K");
					break;
				}
				case 144:
				{
					argList.add("-maxrate");
					argList.add("280k");
					argList.add("-bufsize");
					argList.add("1000K");
					break;
				}
				}
				
				argList.add("-qmin");
				argList.add("25");
				
				// Segments last 10 seconds, and list size 0 keeps every segment in index.m3u8;
				// both go into hls/<height>/.
				argList.add("-hls_time");
				argList.add("10");
				argList.add("-hls_list_size");
				argList.add("0");
				argList.add("-hls_playlist_type");
				argList.add("2");
				argList.add("-hls_segment_filename");
				argList.add(PATH+"data/"+kp_id+"/hls/"+size+"/\"sequence%d.ts\"");
				argList.add(PATH+"data/"+kp_id+"/hls/"+size+"/index.m3u8");
        		
        		processBuilder = new ProcessBuilder(argList);
        		try 
				{	
        			// status is set here inside the worker, and the row moves to state 1 once the
        			// process has started.
        			status=true;
        			process = processBuilder.start();
        			hls[hls_array_index][1]=1;
        			unix_check=NOWUNIX();
        		
        			// unix_check has just been set, so the 180-second silence limit counts from
        			// the process start until the first progress line.
        			FFMPEG_ALIVE();
					// читаем stderr ffmpeg, по строкам прогресса обновляем время последней активности
					BufferedReader in = new BufferedReader(new InputStreamReader(
							process.getErrorStream()));
					String line = null;
					// readLine returns null once stderr closes, which happens when the encoder
					// exits or is destroyed. Draining the stream also keeps the encoder from
					// blocking on a full pipe.
					while ((line = in.readLine()) != null) 
					{
						if (line.matches("^frame=.*fps.*$"))
						{
							unix_check=NOWUNIX();
						}
					}
					try 
			        {
			            process.waitFor();
			        }
			        catch (InterruptedException e) 
			        {
			        	status=false;
			        }
					
					status=false;
					if (process.exitValue()==0)
					{
						//кодирование разрешения прошло успешно
						//генерируем файл о том что данное разрешение готово
						LOG("mylib.FFMPEG.HLS_START_THREAD("+kp_id+") : PROCESS EXIT 0");
						hls[hls_array_index][1]=2;
						// An empty marker file; later HLS calls read it to set this height's state
						// to 2.
						file = new File(PATH+"data/"+kp_id+"/hls/"+size+"_complete");
						file.getParentFile().mkdirs();
				        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
				        writer.close();
				        //попытка вызвать создание комплита
				        HLS_COMPLETE();
				        //запускаем загрузку готового разрешения
				        Status.uploadHLS.Upload_Single_HLS(kp_id,size);
					}
					else
					{
						// State 3 is not 0, so this table never retries the height, but the next
						// HLS call rebuilds the table and retries it, since no marker exists.
						hls[hls_array_index][1]=3;
					}
					
					unix_check=-1;
					return;
				} 
        		catch (IOException e) 
        		{
        			// The encoder could not be started; the row stays at 0 and status is cleared
        			// so a later HLS call can try again.
        			status=false;
					e.printStackTrace();
				}
            }
            
        });
        thread.start();	
	}
	
	/**
	 * Watchdog for the current process. It polls every second and ends as soon as the process is
	 * null or no longer alive.
	 */
	private void FFMPEG_ALIVE()
    {
    	Thread thread = new Thread(new Runnable() 
        {
            public void run() 
            {
            	long silent_seconds = 0;
            	while (true)
            	{
            		try
            		{
            			while (process!=null && process.isAlive())
  	            		{
  	            			// Silence is measured in whole seconds. With unix_check at 1000 and
  	            			// the clock at 1181, 181 exceeds 180, the process is destroyed and the
  	            			// worker's read loop ends.
  	            			silent_seconds = NOWUNIX()-unix_check;
  	            			if (silent_seconds>180 && process.isAlive())
  	            			{
  	            				//кажись завис, завершаем его
  	            				process.destroy();
  	            				break;
  	            			}
  	            			TimeUnit.SECONDS.sleep( 1 );
  	            		}
            			// Leaves once the inner loop ends; an exception in the loop skips this
            			// break and polling starts again.
            			break;
            		}
            		catch (Exception e)
            		{
            			
            		}
            	}
            }
        });
        thread.start();	
    }
	
	/**
	 * Writes an empty hls_complete under old_kp_id only when every row has state 2, and an empty
	 * table also counts as complete. An existing marker is left alone, and errors are ignored.
	 */
	private void HLS_COMPLETE()
	{
		try
		{
			LOG("mylib.FFMPEG.HLS_COMPLETE()");
			boolean complete=true;
			for (int[] k: hls)
			{
				if (k[1]!=2)
				{
					complete=false;
					break;
				}
			}
			if (complete)
			{
				File file = new File(PATH+"data/"+old_kp_id+"/hls/hls_complete");
				if (!file.exists())
				{
					file.getParentFile().mkdirs();
					BufferedWriter writer = new BufferedWriter(new FileWriter(file));
					writer.close();
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
}
