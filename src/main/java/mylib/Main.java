/*
 * Polls forever. The first argument "myfunctions" runs the older worker's status every three
 * seconds. Otherwise it calls Status.RUN and then TIMEOUT(3000).
 */
package mylib;

import java.util.concurrent.TimeUnit;

public class Main
{
	public static void main(String[] args) throws InterruptedException
	{
		if (args.length>0 && args[0].equals("myfunctions")) //старый обработчик
		{
			myfunctions worker = new myfunctions();
			while (true)
			{
				worker.status();
				TimeUnit.SECONDS.sleep(3);
			}
		}
		Status status = new Status();
		while (true)
		{
			status.RUN();
			status.TIMEOUT(3000);
		}
	}
}
