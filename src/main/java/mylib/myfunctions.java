/*
 * Runs a worker cycle that fetches job descriptions from a server, downloads each job's torrent
 * with an external downloader process, transcodes the downloaded file into HLS renditions with an
 * external ffmpeg process, and uploads the finished segments back by multipart POST. The public
 * status() acts as one tick: with no data folder it requests jobs, saves each as data/<kp_id>/json
 * and starts the downloads; with no UID in memory it rebuilds state from those saved folders;
 * otherwise it hands a finished download to the single Ffmpeg_Info slot and starts Upload_Hls.
 * Progress persists as empty marker files (loaded, <height>_complete, hls_complete,
 * <height>_uploaded), so a restarted process can resume from disk. Background threads watch each
 * child process and write into the shared torrent_info array and ffmpeg_info slot that status()
 * reads on later ticks.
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
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class myfunctions {
    public void log(String str){
        System.out.println(str);
    }
    /**
     * Taken from the runtime name, which on common JVMs has the form pid@host; KILL_OLD_TREE
     * compares against it so that this process is never killed.
     */
    private long    PID =       Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
    /**
     * Working directory with a trailing slash; every data path and both helper executables are
     * built by plain concatenation onto it.
     */
    private String  PATH =      System.getProperty("user.dir") + "/";
    private String  UID =       null;
    /**
     * Read from the "server" system property, falling back to a fixed host; it serves the job
     * list, the .torrent files and the upload endpoint.
     */
    private String  SERVER =    System.getProperty("server", "203.0.113.1");
    /**
     * Field initializers run in declaration order, so PATH is already set when FIRST_LAUNCH runs
     * here; the result is true only while PATH/data does not exist.
     */
    private boolean FIRST_START =   FIRST_LAUNCH();
    /**
     * Three job slots; the array length is also the job count requested from the server. The slots
     * stay null until NULL_TORRENT_INFO fills them.
     */
    private Torrent_Info[] torrent_info = new Torrent_Info[3];
    /**
     * Single transcoding slot: status() starts a new transcode only while its process is null, so
     * at most one job is transcoded at a time.
     */
    private Ffmpeg_Info ffmpeg_info = new Ffmpeg_Info();
    public Upload_Hls upload_hls = new Upload_Hls();
    /**
     * Older instances are terminated before this object does any other work.
     */
    public myfunctions(){
        KILL_OLD_TREE();
    }
    public void status(){
        try{
            // First-launch branch: no data folder yet, so jobs must come from the server.
            if(FIRST_START){
                NULL_TORRENT_INFO();
                log("first launch");
                // A new UID is generated and written to PATH/UID; on failure the tick ends with
                // FIRST_START still true, so the next call tries again.
                if((UID = GENERATE_UID()) == null){
                    return;
                }
                int    i=0;
                // If the request fails GET_JSON returns null, the for-each throws, and the outer
                // catch only logs, leaving FIRST_START true for a retry.
                for(Object item: GET_JSON(torrent_info.length,UID)) {
                    JsonObject  json =                   new JsonParser().parse(item.toString()).getAsJsonObject();
                    JsonArray   hlsArray =              json.get("hls").getAsJsonArray();
                    // Slot fields are filled only when the json file was saved, but i advances for
                    // every item, so slot i always matches position i in the server array; with
                    // three items where the second save fails, slot 1 keeps status -1.
                    if(SAVE_JSON(json)){
                        torrent_info[i].kp_id =             json.get("kp_id").getAsInt();
                        torrent_info[i].sound_id =          json.get("sound_id").getAsInt();
                        torrent_info[i].torrent_file_id =   json.get("torrent_file_id").getAsInt();
                        torrent_info[i].torrent_file_path=  json.get("torrent_file_path").getAsString();
                        torrent_info[i].need_Size=          hlsArray;
                        torrent_info[i].status =            0;
                        // The downloader starts here; READ_PROCESS then watches its output for
                        // stalls and WAITER records the exit result in status.
                        torrent_info[i].process =           DOWNLOAD_TORRENT(torrent_info[i].kp_id,torrent_info[i].torrent_file_id);
                        READ_PROCESS(i);
                        WAITER(i);
                        TimeUnit.MILLISECONDS.sleep(1000);
                    }
                    i++;
                }
                // SAVE_JSON created the data folder, so this normally turns false and later ticks
                // take the UID branch.
                FIRST_START = FIRST_LAUNCH();
                return;
            }
            // UID is non-null only after first launch or a cold start has run in this process,
            // which also means the slots are filled.
            if(UID != null){
                log("ГОРЯЧИЙ СТАРТ");
                for(int i=0; i < torrent_info.length;i++){
                    log("TORRENT ID:"+torrent_info[i].kp_id+" | TORRENT STATUS:"+torrent_info[i].status);
                    // Status 1 means the download finished. It is handed over only when no ffmpeg
                    // process exists, and the slot is then replaced by a blank Torrent_Info
                    // (status -1) so it cannot be handed over twice.
                    if(torrent_info[i].status == 1 && ffmpeg_info.process == null){
                        ffmpeg_info.now_kp_id = torrent_info[i].kp_id;
                        ffmpeg_info.file_path = torrent_info[i].torrent_file_path;
                        ffmpeg_info.getHLS(torrent_info[i].need_Size);
                        ffmpeg_info.START();
                        torrent_info[i] = new Torrent_Info();
                    }
                    // A finished ffmpeg process means one rendition is done or failed; START is
                    // called again to pick the next one, and START itself clears the slot once
                    // every rendition is complete or too many retries failed.
                    if(ffmpeg_info.process != null && !ffmpeg_info.process.isAlive()){
                        ffmpeg_info.START();
                    }
                }
                // Runs on every tick; Upload_Hls.Start skips launching while an upload pass is in
                // progress.
                upload_hls.Start();
                return;
            }else{
                log("ХОЛОДНЫЙ СТАРТ");
                // Cold start: slots are rebuilt from disk and UID is read back from PATH/UID,
                // after which later ticks take the UID branch.
                NULL_TORRENT_INFO();
                READ_UID();
                COLD_START();
                return;
            }
        }catch (Exception e){
            log("STATUS Exception");
            return;
        }
    }
    private void COLD_START(){
        try {
            // Each subdirectory of data is treated as one job holding the json file that SAVE_JSON
            // wrote.
            File[] dataFolder =new File(PATH + "data").listFiles();
            int i=0;
            for(File torrentDirectory: dataFolder){
                String dir = null;
                if(torrentDirectory.isDirectory()) {
                    dir = torrentDirectory.getAbsolutePath()+"/";
                    FileInputStream     fstream =      new FileInputStream(dir+"json");
                    BufferedReader      br =           new BufferedReader(new InputStreamReader(fstream));
                    // Only the first line is read; this works because SAVE_JSON writes the compact
                    // Gson form, which has no line breaks.
                    JsonObject          json =         new JsonParser().parse(br.readLine()).getAsJsonObject();
                    JsonArray           hlsArray =     json.get("hls").getAsJsonArray();
                    fstream.close();
                    br.close();
                    torrent_info[i].kp_id =             json.get("kp_id").getAsInt();
                    torrent_info[i].sound_id =          json.get("sound_id").getAsInt();
                    torrent_info[i].torrent_file_id =   json.get("torrent_file_id").getAsInt();
                    torrent_info[i].torrent_file_path=  json.get("torrent_file_path").getAsString();
                    torrent_info[i].need_Size=          hlsArray;

                    // The loaded marker from an earlier run means the download is already done, so
                    // status 1 lets the next tick hand it straight to ffmpeg; otherwise the
                    // downloader is restarted with the same arguments as on first launch.
                    if(new File(PATH+"data/"+torrent_info[i].kp_id+"/loaded").exists()){
                        torrent_info[i].status = 1;
                        log("DATA:"+torrent_info[i].kp_id+" loaded");
                    }else{
                        log("DATA:"+torrent_info[i].kp_id+" not loaded");
                        torrent_info[i].status = 0;
                        torrent_info[i].process =           DOWNLOAD_TORRENT(torrent_info[i].kp_id,torrent_info[i].torrent_file_id);
                        READ_PROCESS(i);
                        WAITER(i);
                    }
                    // i advances only for directories, so slot order follows the listFiles order,
                    // which the file system does not fix.
                    i++;
                }
            }

        }catch (Exception e){
            log("COLD_START Exception");
            return;
        }
    }
    /**
     * Every slot gets a fresh object with ids and status at -1 and no process, which status()
     * treats as an empty slot.
     */
    private void NULL_TORRENT_INFO(){
        for(int i=0;i<torrent_info.length;i++){
            torrent_info[i] = new Torrent_Info();
        }
    }
    private String GENERATE_UID(){
        try{
            // The UID is the MD5 of the current Unix time in seconds, written as a decimal string.
            final String s = String.valueOf(NowUnix());
            final MessageDigest m = MessageDigest.getInstance("MD5");
            // The string holds only ASCII digits, so its character count equals its byte count.
            m.update(s.getBytes(),0,s.length());
            // PATH ends with a slash, so the parent created here is the working directory itself.
            final File file = new File(PATH+"UID");
            file.getParentFile().mkdirs();
            // BigInteger with signum 1 treats the digest as positive; toString(16) drops leading
            // zeros, so the hex UID can be shorter than 32 characters.
            final String str = new BigInteger(1,m.digest()).toString(16);
            final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(str);
            writer.close();
            return str;
        }catch (Exception e){
            return null;
        }
    }
    private void READ_UID(){
        try{
            // A missing UID file is regenerated first; any failure leaves UID null, so the next
            // status() call takes the cold-start branch again.
            if(!new File(PATH+"UID").exists()) {
                GENERATE_UID();
            }
            FileInputStream fstream = new FileInputStream(PATH+"UID");
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            UID = br.readLine();
            br.close();
            return;
        }catch (Exception e){
            return;
        }
    }
    private void KILL_OLD_TREE(){
        try {
            final List<String> argList = new ArrayList<String>();
            // jps -l -m prints one line per running JVM: the pid, then the main class or jar name,
            // then the arguments.
            argList.add("jps");
            argList.add("-l");
            argList.add("-m");
            final ProcessBuilder processBuilder = new ProcessBuilder(argList);
            final Process process = processBuilder.start();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()),1);
            String line,rPID="",rName="";
            while((line = bufferedReader.readLine()) != null){
                // Lines with a single token are skipped. The name match is exact, so a process is
                // killed only when jps prints precisely MASTER_JAR.jar as its second token.
                if(line.split(" ").length > 1) {
                        rPID = line.split(" ")[0];
                        rName = line.split(" ")[1];
                        if(!rPID.equals(String.valueOf(PID)) && rName.equals("MASTER_JAR.jar")){
                            TASKKILL(Long.parseLong(rPID));
                        }
                }
            }
        }catch (Exception e){
            return;
        }
    }

    private void TASKKILL(long killPID){
        try{
            log("\nOLD PID: "+killPID);
            final List<String> argList = new ArrayList<String>();
            // Windows taskkill: /T also ends the child processes of that pid, such as its
            // downloader and ffmpeg, and /F forces termination.
            argList.add("taskkill");
            argList.add("/PID");
            argList.add(String.valueOf(killPID));
            argList.add("/T");
            argList.add("/F");

            final ProcessBuilder processBuilder = new ProcessBuilder(argList);
            final Process process = processBuilder.start();
            log("wait..........");
            // Waits for taskkill itself to exit so that the old tree is gone before this instance
            // goes on.
            process.waitFor();
            log("OLD PID KILLED: "+killPID);
            return;
        }catch (Exception e){
            return;
        }
    }
    /**
     * The presence of PATH/data alone decides between first launch and a resume from disk.
     */
    private boolean FIRST_LAUNCH(){
        if(!new File(PATH+"data").exists()){
            return true;
        }
        return false;
    }
    private JsonArray GET_JSON(int COUNT, String UID) {
        try {
            // Asks the server for COUNT jobs for this UID; the reply must be a top-level JSON
            // array.
            URL obj = new URL("http://" + SERVER + "/json.php?uid=" + UID + "&get=" + COUNT);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            final BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            final StringBuffer response = new StringBuffer();
            // Lines are joined without separators, which is harmless for JSON.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            final JsonArray jsonArray = new JsonParser().parse(response.toString()).getAsJsonArray();
            return jsonArray;
        } catch (Exception e) {
            //IF NO INTERNET
            return  null;
        }
    }
    /**
     * Writing the file also creates data/<kp_id>, and so the data folder, which flips
     * FIRST_LAUNCH. Only IOException is caught here; other exceptions, such as a missing kp_id,
     * reach the catch in status().
     */
    private boolean SAVE_JSON(JsonObject json){
        try{
            final File file = new File(PATH+"data/"+json.get("kp_id").getAsString()+"/json");
            file.getParentFile().mkdirs();
            String str = json.toString();
            final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(str);
            writer.close();
            return true;
        }catch (IOException e){
            return false;
        }
    }
    private Process DOWNLOAD_TORRENT(int id, int file_ids){
        try {
            final List<String> argList = new ArrayList<String>();
            argList.add(PATH+"aria.torrent.service");
            // A .torrent already saved in the job folder is used; otherwise the downloader fetches
            // <id>.torrent from the server.
            if (!new File(PATH + "data/"+id+"/"+id+".torrent").exists()) {
                argList.add("http://" + SERVER + "/" + id + ".torrent");
            } else {
                argList.add(PATH + "data/"+id+"/"+id+".torrent");
            }
            argList.add("-d");
            // Downloads go into data/<id>; COLD_START and the ffmpeg input path both look there.
            argList.add(PATH + "data/"+id);
            argList.add("--follow-torrent=true");
            argList.add("--file-allocation=trunc");
            argList.add("--summary-interval=0");
            argList.add("--seed-time=0");
            argList.add("--auto-save-interval=10");
            argList.add("--continue=true");
            argList.add("--auto-file-renaming=false");
            argList.add("--bt-enable-lpd=true");
            argList.add("--bt-force-encryption=true");
            argList.add("--connect-timeout=580");
            argList.add("--timeout=580");
            argList.add("--bt-tracker-timeout=580");
            argList.add("--bt-remove-unselected-file=true");
            // Only the torrent file with this index is selected; ffmpeg later reads it as
            // data/<kp_id>/<torrent_file_path>.
            argList.add("--select-file="+file_ids);
            final ProcessBuilder processBuilder = new ProcessBuilder(argList);
            final Process process = processBuilder.start();
            return process;
        }catch (Exception e){
            // Returns null if the executable cannot be started; the slot's process is then null.
            return null;
        }
    }
    private void READ_PROCESS(int id) {
        // The process is captured now, so the thread keeps reading this process even after the
        // slot is replaced.
        final Process p = torrent_info[id].process;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    int CN = 0, SD = 0;
                    long START_NO_ETA = 0, START_LONG_ETA = 0;
                    boolean HAS_ETA_BEGIN = true;
                    while ((line = in.readLine()) != null) {
                        // Only bracketed progress summaries such as "[#abc123 ...]" are examined,
                        // and lines reporting SEED(0.0) are ignored.
                        if (line.matches("^\\[\\#[a-zA-Z0-9]{6} .*]$") && !line.matches("^.*SEED\\(0\\.0\\).*$")) {
                            boolean HAS_ETA = false;
                            // Brackets are stripped and the line is split on spaces into KEY:value
                            // items such as ETA:..., CN:... and SD:....
                            for (String item : line.replace("[", "").replace("]", "").split(" ")) {
                                if (item.matches("^ETA.*")) {
                                    HAS_ETA = true;
                                    // Any line with an ETA re-arms the no-ETA timer, so only an
                                    // unbroken run of progress lines without ETA counts.
                                    HAS_ETA_BEGIN = true;
                                    if(ETA_SECONDS(item.split(":")[1]) > 300){
                                            START_LONG_ETA = NowUnix();
                                    }
                                }
                                if (item.matches("^CN.*")) {
                                    CN = Integer.parseInt(item.split(":")[1]);
                                }
                                if (item.matches("^SD.*")) {
                                    SD = Integer.parseInt(item.split(":")[1]);
                                }
                            }
                            if(!HAS_ETA){
                                // The timer starts at the first progress line lacking an ETA.
                                // Example: first such line at t=100, another at t=281 gives 181 >
                                // 180, so the downloader is destroyed and WAITER then sees it end.
                                if (HAS_ETA_BEGIN) {
                                    START_NO_ETA = NowUnix();
                                    HAS_ETA_BEGIN = false;
                                }
                                if (NowUnix() - START_NO_ETA > 180) {
                                    log("start_no_eta>60");
                                    p.destroy();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }
    /**
     * A background thread blocks until the downloader exits; status() only reads the resulting
     * status value.
     */
    private void WAITER(final int id){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    log("WAITER OF "+torrent_info[id].kp_id);
                    torrent_info[id].process.waitFor();
                    // Exit code 0 writes the loaded marker, so a cold start also treats the job as
                    // downloaded, and sets status 1; any other code sets status 2, which status()
                    // never hands to ffmpeg.
                    if(torrent_info[id].process.exitValue() == 0){
                        SAVE_TORRENT_LOADED(torrent_info[id].kp_id);
                        torrent_info[id].status=1;
                        log("TORRENT:"+torrent_info[id].kp_id+" loaded");
                    }else{
                        torrent_info[id].status=2;
                        log("WAITER OF "+torrent_info[id].kp_id+" WITH STATUS 2");
                    }
                }catch (Exception e){
                    return;
                }
            }
        }).start();
    }
    private boolean SAVE_TORRENT_LOADED(int kp_id){
        try{
            File file = new File(PATH+"data/"+kp_id+"/loaded");
            file.getParentFile().mkdirs();
            // Opening a FileWriter creates or truncates the file; the empty file is the marker.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.close();
            return true;
        }catch (Exception e){
            return false;
        }
    }
    /**
     * Converts a duration such as "1h2m3s" into seconds and returns -1 for any other form. Hours
     * may have any number of digits, while minutes and seconds have one or two.
     */
    private int ETA_SECONDS(String in){
        String str = in;
        int H=0,M=0,S=0;

        // The patterns are anchored and mutually exclusive, so their order does not change the
        // result.
        if(str.matches("^[0-9]{1,}h[0-9]{1,2}m[0-9]{1,2}s$")){
            // "1h2m3s" loses its s and has h and m turned into colons, giving "1:2:3", so the
            // result is 3600 + 120 + 3 = 3723.
            String[] strA = str.replaceAll("s","").replaceAll("h|m",":").split(":");
            H = Integer.parseInt(strA[0]) * 3600;
            M = Integer.parseInt(strA[1]) * 60;
            S = Integer.parseInt(strA[2]);
            return H+M+S;

        }else if(str.matches("^[0-9]{1,}h$")){
            str = str.replaceAll("h","");
            H=Integer.parseInt(str)*3600;
            return H;

        }else if(str.matches("^[0-9]{1,2}m$")){
            str = str.replaceAll("m","");
            M=Integer.parseInt(str)*60;
            return M;

        }else if(str.matches("^[0-9]{1,2}s$")){
            str = str.replaceAll("s","");
            S=Integer.parseInt(str);
            return S;

        }else if(str.matches("^[0-9]{1,}h[0-9]{1,2}m$")){
            // Example: "2h5m" becomes "2:5", giving 7200 + 300 = 7500.
            String[] strA = str.replaceAll("m","").replaceAll("h",":").split(":");
            H = Integer.parseInt(strA[0]) * 3600;
            M = Integer.parseInt(strA[1]) * 60;
            return H+M;

        }else if(str.matches("^[0-9]{1,2}m[0-9]{1,2}s$")){
            // Example: "3m20s" becomes "3:20", giving 180 + 20 = 200.
            String[] strA = str.replaceAll("s","").replaceAll("m",":").split(":");
            M = Integer.parseInt(strA[0]) * 60;
            S = Integer.parseInt(strA[1]);
            return M+S;

        }else if(str.matches("^[0-9]{1,}h[0-9]{1,2}s$")){
            String[] strA = str.replaceAll("s","").replaceAll("h",":").split(":");
            H = Integer.parseInt(strA[0]) * 3600;
            S = Integer.parseInt(strA[1]);
            return H+S;

        }
        return -1;
    }
    /**
     * Whole seconds; every timer in this class compares values from this method.
     */
    private long NowUnix(){
        return System.currentTimeMillis() / 1000;
    }


    /**
     * One job slot. status is -1 when empty, 0 while downloading, 1 when downloaded and 2 when the
     * downloader exited with a nonzero code; need_Size holds the job's hls array of rendition
     * heights.
     */
    private class Torrent_Info{
        private Process     process;
        private int         kp_id=             -1;
        private int         sound_id=          -1;
        private int         torrent_file_id=   -1;
        private String      torrent_file_path= null;
        private JsonArray   need_Size;
        private int         status=            -1;
    }
    /**
     * The single transcoding slot. hls has one row per rendition: [height, state], where state is
     * 0 pending, 1 running, 2 complete and 3 failed. bads counts retries of failed renditions for
     * this job.
     */
    private class Ffmpeg_Info{
        private Process process = null;
        private long    unix_check = -1;
        private int     now_kp_id = -1;
        private String file_path=null;
        private int[][] hls = null;
        private int     bads=0;
        /**
         * Every requested height starts at 0, unless its <height>_complete marker exists, in which
         * case it is 2, so a restarted job skips finished renditions.
         */
        private boolean getHLS(final JsonArray jArray){
            try{
                hls = new int[jArray.size()][2];
                for(int i=0;i<jArray.size();i++){
                    hls[i][0] = jArray.get(i).getAsInt();
                    if(new File(PATH+"/data/"+now_kp_id+"/hls").exists()){
                        if(new File(PATH+"/data/"+now_kp_id+"/hls/"+hls[i][0]+"_complete").exists()){
                            hls[i][1] = 2; //COMPLETE
                        }
                    }
                }
                return true;
            }catch (Exception e){
                return false;
            }
        }
        private void START(){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean     all_complete=   true;
                    int         size=           0;
                    int         width=          0;
                    for(int[]   hls:hls){
                        // The first pending height in array order is chosen.
                        if(hls[1] == 0){
                            size= hls[0];
                            break;
                        }
                    }

                    // With nothing pending, the first failed height is retried and the retry is
                    // counted in bads.
                    if(size == 0){
                        for(int[]   hls:hls){
                            if(hls[1] == 3){
                                size = hls[0];
                                bads++;
                                break;
                            }
                        }
                    }

                    // The job is complete only when every row is in state 2.
                    for(int[] hls:hls){
                        if(hls[1] != 2){
                            all_complete = false;
                            break;
                        }
                    }

                    // When everything is done, hls_complete is written for CheckAndUpload and the
                    // shared slot is replaced by a blank one, so status() can hand over the next
                    // download.
                    if(all_complete){
                        try{
                            log(now_kp_id+" HLS ALL DONE!");
                            log(now_kp_id+" START UPLOAD TO SERVER!");
                            ffmpeg_info = new Ffmpeg_Info();
                            File file =         new File(PATH+"data/"+now_kp_id+"/hls/hls_complete");
                            file.getParentFile().mkdirs();
                            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                            writer.close();
                            return;
                        }catch (Exception e){
                            ffmpeg_info = new Ffmpeg_Info();
                            return;
                        }
                    }
                    // bads is counted before this check, so two retries run and the third retry
                    // attempt drops the job from the slot without an hls_complete marker.
                    if(bads > 2){
                        log("ТРОЙНАЯ ОШИБКА");
                        ffmpeg_info = new Ffmpeg_Info();
                        return;
                    }
                    log("START FFMPEG "+size);

                    // Maps each height to its 16:9 width, for example 720 to 1280; heights outside
                    // this list leave width at 0.
                    switch (size){
                        case 240: width=426;   break;
                        case 360: width=640;   break;
                        case 480: width=854;   break;
                        case 720: width=1280;  break;
                        case 1080: width=1920; break;
                    }
                    String path = PATH+"data/"+now_kp_id+"/"+file_path;
                    // Segments for each height go into data/<kp_id>/hls/<height>; the completion
                    // marker is a sibling named <height>_complete.
                    File file = new File(PATH+"data/"+now_kp_id+"/hls/"+size);
                    if(!file.exists()){
                        file.mkdirs();
                    }
                    try{
                        String  line="";
                        final List<String> argList = new ArrayList<String>();
                            argList.add(PATH+"ffmpeg.torrent.service");
                            argList.add("-y");
                            argList.add("-i");
                            argList.add(path);
                            argList.add("-map_metadata");
                            argList.add("-1");
                            argList.add("-map");
                            argList.add("0:0");
                            argList.add("-map");
                            argList.add("0:1");
                            argList.add("-ab");
                                // Audio bitrate grows with the height, from 64k at 240 and 360 up
                                // to 192k at 1080.
                                switch (size){
                                    case 240: argList.add("64k"); break;
                                    case 360: argList.add("64k"); break;
                                    case 480: argList.add("96k"); break;
                                    case 720: argList.add("128k"); break;
                                    case 1080: argList.add("192k"); break;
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
                            argList.add("h264");
                            argList.add("-vf");
                            // The width is fixed and the height is computed from the aspect ratio,
                            // then rounded down to an even number, which the encoder needs.
                            argList.add("scale=\""+width+":trunc(ow/a/2)*2\",setsar=1:1");
                            argList.add("-sws_flags");
                            argList.add("lanczos");
                            argList.add("-rc");
                            argList.add("vbr_minqp");
                            // Peak bitrate and buffer size are set per height; heights outside the
                            // list get neither option.
                            switch (size){
                                case 240:
                                    argList.add("-maxrate");
                                    argList.add("280k");
                                    argList.add("-bufsize");
                                    argList.add("1000K");
                                    break;
                                case 360:
                                    argList.add("-maxrate");
                                    argList.add("430k");
                                    argList.add("-bufsize");
                                    argList.add("1000K");
                                    break;
                                case 480:
                                    argList.add("-maxrate");
                                    argList.add("560k");
                                    argList.add("-bufsize");
                                    argList.add("1000K");
                                    break;
                                case 720:
                                    argList.add("-maxrate");
                                    argList.add("850k");
                                    argList.add("-bufsize");
                                    argList.add("1000K");
                                    break;
                                case 1080:
                                    argList.add("-maxrate");
                                    argList.add("1300K");
                                    argList.add("-bufsize");
                                    argList.add("1300K");
                                    break;
                            }
                            argList.add("-qmin");
                            argList.add("25");
                            // 10-second segments, and list size 0 keeps every segment in
                            // index.m3u8.
                            argList.add("-hls_time");
                            argList.add("10");
                            argList.add("-hls_list_size");
                            argList.add("0");
                            argList.add("-hls_playlist_type");
                            argList.add("2");
                            argList.add("-hls_segment_filename");
                            argList.add(PATH+"data/"+now_kp_id+"/hls/"+size+"/\"sequence%d.ts\"");
                            argList.add(PATH+"data/"+now_kp_id+"/hls/"+size+"/index.m3u8");
                        final ProcessBuilder processBuilder = new ProcessBuilder(argList);
                        // Stored on the shared slot so that status() and the FFMPEG_ALIVE watchdog
                        // can see this process; unix_check starts the stall clock at launch.
                        ffmpeg_info.process = processBuilder.start();
                        ffmpeg_info.unix_check = NowUnix();
                        FFMPEG_ALIVE();
                        // Marks the chosen height as running, so the next START call does not
                        // select it while it is still being encoded.
                        for(int[] hls:hls){
                            if(hls[0] == size){
                                hls[1] = 1;
                                break;
                            }
                        }
                        // ffmpeg reports progress on stderr; each frame/fps line refreshes
                        // unix_check, and reading the stream to its end also keeps ffmpeg from
                        // blocking on a full pipe.
                        final BufferedReader in = new BufferedReader(new InputStreamReader(ffmpeg_info.process.getErrorStream()));
                        line = null;
                        while((line = in.readLine()) != null){
                            if(line.matches("^frame=.*fps.*$")){
                                ffmpeg_info.unix_check = NowUnix();
                            }
                        }
                        ffmpeg_info.process.waitFor();
                        // Exit 0 marks the height complete and writes <height>_complete. Any other
                        // exit, including one caused by the watchdog, marks it 3 so a later START
                        // retries it.
                        if(ffmpeg_info.process.exitValue() == 0){
                            for(int[] hls:hls){
                                if(hls[0] == size){
                                    hls[1] = 2;
                                    break;
                                }
                            }
                            file =         new File(PATH+"data/"+now_kp_id+"/hls/"+size+"_complete");
                            file.getParentFile().mkdirs();
                            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                            writer.close();
                        }else{
                            for(int[] hls:hls){
                                if(hls[0] == size){
                                    log("WARNING: HLS == 3");
                                    hls[1] = 3;
                                    break;
                                }
                            }
                        }
                        // -1 marks the slot as no longer encoding.
                        ffmpeg_info.unix_check = -1;
                        return;
                    }catch (Exception e){
                        return;
                    }
                }
            }).start();
            // The caller, and so status(), is blocked for two seconds after the worker thread
            // starts; an interrupt only ends the wait early.
            try{
                TimeUnit.SECONDS.sleep(2);
            }catch (InterruptedException e){
                return;
            }
        }
        // kills ffmpeg when it has reported no progress for more than 180 s
        private void FFMPEG_ALIVE(){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The shared slot is re-read on every pass, so the loop also ends when the
                    // slot is replaced by a blank one with no process.
                    long silent_seconds = 0;
                    while (true){
                        try {
                            while(ffmpeg_info.process != null && ffmpeg_info.process.isAlive()){
                                // Seconds since the last frame line; checked once per second while
                                // the process is alive.
                                silent_seconds = NowUnix() - ffmpeg_info.unix_check;
                                if(silent_seconds > 180 && ffmpeg_info.process.isAlive()){
                                        ffmpeg_info.process.destroy();
                                        return;
                                }
                                TimeUnit.SECONDS.sleep(1);
                            }
                            // Returns once the process has ended; the outer while(true) only
                            // restarts the inner loop after an exception such as an interrupted
                            // sleep.
                            return;
                        }
                        catch (Exception e)
                        {

                        }

                    }
                }
            }).start();
        }
    }
    /**
     * Sends finished renditions to the server on a background thread, one pass per Start call
     * while no pass is in progress.
     */
    public class Upload_Hls{
        /**
         * 0 when idle, 1 while a rendition folder is being sent; every exit from CheckAndUpload
         * and most exception paths put it back to 0.
         */
        private int     Upload_Status=0;
        /**
         * One flag per file in the folder being sent; 1 means the server confirmed that index.
         */
        private int[]   Uploaded;
        private boolean save_uploaded;
        public void Start(){
            Thread thread = new Thread(new Runnable() {
                @Override
                public  void run() {
                    try {
                        CheckAndUpload();
                    }catch (ConnectException e){
                        //no internet connection
                        log("NO CONNECT");
                        Upload_Status = 0;
                    }catch (SocketTimeoutException e){
                        log("BAD CONNECT SOCKET");
                        Upload_Status = 0;
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                        Upload_Status = 0;
                    }
                }
            });
            // Only one pass may run at a time; CheckAndUpload sets 1 as soon as it begins sending
            // a folder.
            if(Upload_Status == 0) {
                thread.start();
            }
        }
        private void CheckAndUpload() throws Exception, InterruptedException,ConnectException,SocketTimeoutException{
            /*
            *   ----------File to Upload:-------------
            *   kp_id/loaded
            *   kp_id/hls/hls_complete
            *   kp_id/hls/1080_complete
            *   kp_id/hls/720_complete
            *   ...
            *    ----------After Upload:-------------
            *   kp_id/hls/1080_uploaded
            *   kp_id/hls/720_uploaded
            *   ...
            */
            log("CheckAndUpload STATUS:"+Upload_Status);
            // Without a data folder, or while a pass is running, nothing is sent and the status is
            // reset to 0.
            if(new File(PATH+"data").exists() && Upload_Status == 0){
                for(File kp_dir: new File(PATH+"data").listFiles()){
                    if(kp_dir.isDirectory()) {
                        boolean has_loaded = new File(PATH + "data/" + kp_dir.getName() + "/loaded").exists();
                        boolean has_hls = new File(PATH + "data/" + kp_dir.getName() + "/hls").exists();
                        boolean has_hls_complete = new File(PATH+"data/"+kp_dir.getName()+"/hls/hls_complete").exists();
                        // A job is eligible only after its download finished and every rendition
                        // was transcoded, shown by the loaded and hls_complete markers.
                        if(has_loaded && has_hls && has_hls_complete){
                            for(File hls_dir: new File(kp_dir.getAbsolutePath() + "/hls").listFiles()){
                                if(hls_dir.isDirectory()){
                                    // Each height folder is sent once it has a _complete sibling
                                    // and no _uploaded sibling yet.
                                    if(new File(hls_dir.getAbsolutePath()+"_complete").exists()) {
                                        if(!new File(hls_dir.getAbsolutePath()+"_uploaded").exists()) {
                                            final MediaType MEDIA_TYPE_TXT = MediaType.parse("text/plain; charset=utf-8");
                                            OkHttpClient     client  =  new OkHttpClient();
                                            Response         response=  null;
                                            Request          request =  null;
                                            Upload_Status =  1;
                                            save_uploaded =  true;
                                            // Every file in the folder, the segments and
                                            // index.m3u8, goes in a separate request; flags start
                                            // at 0.
                                            File[] filesToUpload =   new File(hls_dir.getAbsolutePath()).listFiles();
                                            Uploaded =        new int[filesToUpload.length];

                                            for(int i=0; i < filesToUpload.length;i++){
                                                // Each request carries the UID, the job folder name,
                                                // the height folder name and the file's index in
                                                // this listing, so the server can echo the index
                                                // back.
                                                RequestBody requestBody =
                                                        new MultipartBody.Builder()
                                                                .setType(MultipartBody.FORM)
                                                                .addFormDataPart("uid", UID)
                                                                .addFormDataPart("kp_id", kp_dir.getName())
                                                                .addFormDataPart("hls", hls_dir.getName())
                                                                .addFormDataPart("array_id", String.valueOf(i))
                                                                .addFormDataPart("uploaded_file",
                                                                        filesToUpload[i].getName(),
                                                                        RequestBody.create(MEDIA_TYPE_TXT,
                                                                                new File(filesToUpload[i].getAbsolutePath())
                                                                        )
                                                                )
                                                                .build();

                                                request = new Request.Builder()
                                                        .url("http://" + SERVER + "/post.php")
                                                        .post(requestBody)
                                                        .build();
                                                // Synchronous call; connection and timeout failures
                                                // propagate to the handlers in Start, which reset
                                                // the status so a later Start tries again.
                                                response = client.newCall(request).execute();
                                                String body =                    response.body().string();
                                                /*
                                                *   json response here {status:true,array_id:i}
                                                */
                                                JsonObject jsonObject =          new JsonParser().parse(body).getAsJsonObject();
                                                response.close();

                                                // The flag is set at the index the server returns,
                                                // not at the loop index, so only indexes the server
                                                // confirms count.
                                                if(jsonObject.get("status").getAsBoolean()){
                                                        Uploaded[jsonObject.get("array_id").getAsInt()] = 1;
                                                }
                                            }
                                            // A single unconfirmed file withholds the _uploaded
                                            // marker, so the whole folder is sent again on a later
                                            // pass; with 120 files and one false status, all 120
                                            // are re-sent.
                                            for(int i=0;i<Uploaded.length;i++) {
                                                if (Uploaded[i] == 0) {
                                                    /*
                                                    * если где-то не нашло
                                                    */
                                                    save_uploaded = false;
                                                    break;
                                                }
                                            }
                                            if(save_uploaded){
                                                File file = new File(hls_dir.getAbsolutePath()+"_uploaded");
                                                file.getParentFile().mkdirs();
                                                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                                                writer.close();
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }
                }
            }
            // Reached after all folders were checked, whether or not anything was sent, so the
            // next Start can launch a new pass.
            Upload_Status = 0;
            return;
        }
    }
}
