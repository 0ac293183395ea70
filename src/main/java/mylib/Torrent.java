/*
 * Holds one download slot: kinopoisk_id, sound and file ids, file path and status. DOWNLOAD runs
 * the external aria.torrent.service program on a background thread. It sets status to 2 and writes
 * a "loaded" marker file when the exit code is 0, and sets 3 on failure. NULL returns every field
 * to its empty value.
 */
package mylib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Torrent
{
	private String PATH = System.getProperty("user.dir") + "/";
	public int kinopoisk_id = -1; //-1 = пустой слот
	public int sound_id = -1;
	public int file_id = -1;
	public String file_path = null;
	public int status = -1; //2 = скачан, 3 = ошибка скачивания
	
	public void DOWNLOAD() //скачать торрент в data/ID через aria
	{
		// The id is copied so the thread keeps using this id even if NULL or a new assignment
		// changes the field mid-download.
		final int kp_id=kinopoisk_id;
		String torrent_file = PATH+"data/"+kp_id+"/"+kp_id+".torrent";
		final List<String> argList = new ArrayList<String>();
		argList.add(PATH+"aria.torrent.service");
		// A local torrent file takes priority; otherwise the torrent is fetched over HTTP from
		// Status.SERVER.
		argList.add(new File(torrent_file).exists() ? torrent_file : "http://"+Status.SERVER+"/"+kp_id+".torrent");
		argList.addAll(Arrays.asList("-d", PATH+"data/"+kp_id, "--follow-torrent=true", "--file-allocation=trunc",
			"--summary-interval=0", "--seed-time=0", "--auto-save-interval=10", "--continue=true",
			"--auto-file-renaming=false", "--bt-enable-lpd=true", "--bt-force-encryption=true",
			"--connect-timeout=580", "--timeout=580", "--bt-tracker-timeout=580",
			"--bt-remove-unselected-file=true", "--select-file="+file_id));
		
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Error output is merged into standard output, so draining one stream keeps
					// both pipes from filling.
					Process process = new ProcessBuilder(argList).redirectErrorStream(true).start();
					//читаем вывод aria, чтобы она не встала на полном буфере
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					while (in.readLine() != null);
					if (process.waitFor()==0)
					{
						new FileWriter(new File(PATH+"data/"+kp_id+"/loaded")).close();
						status=2;
					}
					else
						status=3;
				}
				catch (Exception e)
				{
					// Any exception counts as status 3, including a failed start, a read error or
					// an interrupted wait.
					status=3;
				}
			}
		});
		// DOWNLOAD returns at once, and status keeps its previous value until the thread finishes.
		thread.start();
	}
	
	public void NULL() //освободить слот
	{
		kinopoisk_id = -1;
		sound_id = -1;
		file_id = -1;
		file_path = null;
		status = -1;
	}
}
