/*
 * When run, marks the given deadline as expired and then disconnects its HTTP connection, setting
 * the flag first.
 */
package shop.narutoonline.red.android.cast;

import java.net.HttpURLConnection;
import java.util.TimerTask;

class DeadlineTask extends TimerTask {
  final DlnaClient.Deadline deadline;
  private final HttpURLConnection connection;

  DeadlineTask(DlnaClient.Deadline deadline,HttpURLConnection connection) {
    this.deadline=deadline;
    this.connection=connection;
  }

  @Override
  public void run() {
    deadline.expired=true;
    connection.disconnect();
  }
}
