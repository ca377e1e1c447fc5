/*
 * Runs HTTP POST exchanges with the game server on a worker thread and passes each reply to
 * LobbyScreen.handleMessage. connect stores the mode, command and args, then starts the thread.
 * For modes below 5, run makes one request and retries it across connection modes; for mode 5 it
 * logs in and then loops, sending queued messages joined with '|' or a periodic status request.
 * The pending queue is shared between caller threads and the worker. The stopped, paused and
 * worker fields coordinate shutdown, and each request opens, uses and closes its own connection.
 */
package app.lobby;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class ServerConnection2 implements NetworkTask {
  int mode;//0=connection check;1=register;2-4=single request;5=session loop.

  private HttpConnection connection = null;
  /**
   * Starts true, so isClosed reports closed before any connect; the session loop exits as soon as
   * it is set.
   */
  boolean stopped = true;
  Thread worker = null;

  /**
   * Outgoing messages separated by '|'; filled by appendPending and queueFront, and drained by run
   * while holding this object's lock.
   */
  StringBuffer pending = new StringBuffer(200);

  OutputStream outStream = null;
  InputStream inStream = null;

  /**
   * These counters add the character lengths of each encoded request and decoded reply seen by
   * sendRequest; sendViaProxy does not update them.
   */
  long bytesSent = 0L;
  long bytesReceived = 0L;
  long startTime = 0L;

  /**
   * Set by flushAndStop; while paused, the session loop stops itself 3000 ms after this time.
   */
  long pauseTime = 0L;

  /**
   * Written by sendRequest and read afterwards by login and the session loop.
   */
  String response = null;

  String command, args[];


  /**
   * Timer for the idle status request; the constructor seeds it, so the first one waits a full
   * interval.
   */
  long lastRequestTime = 0;

  boolean paused = false;

  /**
   * Uses whole seconds since startTime: below 60 it shows seconds, otherwise whole minutes, so 125
   * s shows 2 with the minute unit.
   */
  public final String getElapsedText() {
    long d = (System.currentTimeMillis() - this.startTime) / 1000L;
    if (d < 60L)
      return new StringBuffer().append(d).append("秒").toString();
    return new StringBuffer().append(d / 60L).append("分钟").toString();
  }

  public final boolean isClosed() {
    return this.stopped;
  }

  /**
   * Waits up to 3000 ms, yielding, for the worker to clear its reference, but gives up at once if
   * the app is paused; the connection is reset either way.
   */
  public final void stop() {
    this.stopped = true;
    long t = System.currentTimeMillis();
    while ((!GameMidlet.paused) && (this.worker != null) && (System.currentTimeMillis() - t < 3000L)) {
      Thread.yield();
    }
    resetConnection();
    LobbyScreen.loadingStage = 0;
  }

  /**
   * Stage is step + 1, so -1 gives 0 (no progress shown) and steps 0 to 3 give stages 1 to 4.
   */
  final void updateProgress(int step) {
    LobbyScreen.loadingStage = (step + 1);
    LobbyScreen.repaintScreen();
  }

  /**
   * Starts a worker thread for the given request mode.
   */
  public final void connect(int mode, String command, String[] args) {
    // stopped stays true while the new thread is built and flips to false just before start; any
    // failure resets the connection.
    try {
      LobbyScreen.loadingText = null;
      LobbyScreen.countdown = LobbyScreen.countdownMax;
      updateProgress(0);

      GameMidlet.display.setCurrent(GameMidlet.gameScreen);
      this.mode = mode;
      this.command = command;
      this.args = args;
      this.paused = false;
      this.stopped = true;
      this.worker = new Thread(this);

      this.stopped = false;
      this.worker.start();
    } catch (Exception err) {
      err.printStackTrace();
      resetConnection();
    }
  }

  /**
   * connect clears loadingText, so the message must be set after it, otherwise it would be wiped.
   */
  public final void showStatus(String msg) {
    if (this.startTime == 0L)
      this.startTime = System.currentTimeMillis();
    connect(5, null, null);

    LobbyScreen.loadingText = msg;
  }

  public final void clearPending() {
    if (this.pending.length() > 0)
      this.pending.delete(0, this.pending.length());
  }

  /**
   * Ignored while paused, so nothing is queued after flushAndStop; the separator goes only between
   * entries, so "a" then "b" gives "a|b".
   */
  public final synchronized void appendPending(String data) {

    if ((data == null) || (this.paused))
      return;

    if (this.pending.length() > 0) {
      this.pending.append('|');
    }
    this.pending.append(data);
  }

  /**
   * Puts a failed message back ahead of the others. The '|' is inserted first and the data second,
   * because both go in at index 0: with "b" queued, re-queuing "a" gives "a|b".
   */
  private final void queueFront(String data) {
    if (data == null) {
      return;
    }
    if (this.pending.length() == 0) {
      appendPending(data);
      return;
    }
    this.pending.insert(0, '|');
    this.pending.insert(0, data);
  }

  /**
   * Empties the queue and marks the connection paused, so appendPending drops new messages, before
   * stopping. Errors are ignored and the connection is reset in all cases.
   */
  public final void flushAndStop() {
    try {
      if (!this.stopped) {
        clearPending();
        this.paused = true;
        this.pauseTime = System.currentTimeMillis();
        stop();
      }
    } catch (Exception ignored) {
    }
    resetConnection();
  }

  private final void resetConnection() {
    this.stopped = true;
    closeConnections();
    this.worker = null;
  }

  public final void run() {
    if (this.mode < 5) {
      try {
        String serverResponse = requestWithRetries();

        // A stop during the retries drops the reply without showing any dialog.
        if (this.stopped) {
          return;
        }
        updateProgress(3);

        if (this.stopped) {
          return;
        }
        // A connection check made while gameState is -600 only shows the success dialog; the reply
        // is not passed to the handler.
        if ((this.mode == 0) && (LobbyScreen.gameState == -600))
          LobbyScreen.showDialog("连接成功", "可以注册或登录游戏了！");
        else {
          LobbyScreen.handleMessage(serverResponse);
        }
        updateProgress(-1);

        this.command = null;
      } catch (Exception err) {
        // Failures produce a dialog only while gameState is -600; otherwise they are silent.
        if (LobbyScreen.gameState == -600) {
          LobbyScreen.gameState = -600;

          LobbyScreen.showDialog("连接失败", new StringBuffer().append("请稍后再试：").append(err.getMessage()).toString());
        }
      }

      resetConnection();
      return;
    }

    try {
      updateProgress(0);
      login();//读取返回信息

      updateProgress(-1);

      this.command = null;
      while (!this.stopped) {
        // After flushAndStop, the loop keeps running for a 3000 ms grace period and then stops
        // itself.
        if (this.paused) {
          if (System.currentTimeMillis() - this.pauseTime >= 3000L) {
            this.stopped = true;
          }
        }

        this.response = null;

        if ((this.stopped) || (GameMidlet.paused) || (this.pending.length() <= 0)) {

          if ((!this.stopped) && (!GameMidlet.paused)) {
            // Sent only when the queue is idle, gameState is above -600, the connection is not
            // paused, and heartbeatInterval has passed. The message is "8", plus "&vr=" and the
            // table index unless there is no game screen or the user is spectating; table 5 gives
            // "8&vr=5". The timer is also reset on failure, so a failing request waits a full
            // interval before the next try instead of repeating every pass.
            if ((LobbyScreen.gameState > -600) && (!this.paused) && (System.currentTimeMillis() - this.lastRequestTime >= GameConfig.heartbeatInterval)) {
              try {
                sendRequest(String.valueOf(new StringBuffer().append(8).append((LobbyScreen.gameScreen == null) || (LobbyScreen.isSpectating) ? "" : new StringBuffer().append("&vr=").append(LobbyScreen.gameScreen.getTableIndex()).toString()).toString()), false);
                this.lastRequestTime = System.currentTimeMillis();
              } catch (Exception err) {
                this.lastRequestTime = System.currentTimeMillis();
              }
            }
          }
        } else {
          try {
            String queued;
            // Takes and clears the queue under the lock, so appendPending cannot slip a message in
            // between; anything added later goes out on the next pass.
            synchronized (this) {
              queued = this.pending.toString();
              clearPending();
            }

            sendQueued(queued);

            lastRequestTime = System.currentTimeMillis();
          } catch (IOException err) {
            // sendQueued has already put the message back at the front, so the 500 ms pause only
            // spaces out the retry.
            Thread.sleep(500L);
          }
        }
        // Replies are handled only while running and the app is not paused; handler exceptions are
        // printed so the loop keeps going.
        if ((!this.stopped) && (!GameMidlet.paused))
        {
          if ((this.response != null) && (this.response != null) && (this.response.length() > 0)) {
            try {
              LobbyScreen.handleMessage(this.response);
            } catch (Exception err) {
              err.printStackTrace();
            }
          }
        }
        // Sleeps 100 ms between passes; the sleep is skipped once stopped, so the loop exits at
        // once.
        if (this.stopped)
          continue;
        try {
          Thread.sleep(100L);
        } catch (Exception ignored) {
        }
      }

    } catch (Exception err) {
      err.printStackTrace();
    }
    resetConnection();
  }

  /**
   * Clears the queue and sends message 27 with the player's settings, reading the reply. A reply
   * that does not start with "27" shows an error dialog and stops the session. An IOException sets
   * gameState to -600, resets the menu and shows an alert.
   */
  private final void login() {
    closeConnections();
    clearPending();

    StringBuffer body = new StringBuffer(100);

    body.append(27);

    body.append(new StringBuffer().append("&v=").append(GameMidlet.version).toString());
    body.append("&ism=1");

    body.append("&gameid=");
    body.append(LobbyScreen.gameId);
    body.append("&bishaiflag=");
    body.append(LobbyScreen.bishaiFlag);
    body.append("&limit=");
    body.append(LobbyScreen.gameLimit);
    body.append("&prior=");
    body.append(0);
    body.append("&imgidx=");
    body.append(LobbyScreen.savedSel);
    body.append(new StringBuffer().append("&sex=").append(GameMidlet.isMale ? "0" : "1").toString());
    body.append(new StringBuffer().append("&uname=").append(LobbyScreen.userName).toString());
    body.append(new StringBuffer().append("&m=").append(BaseCanvas.isSmsEnabled() ? 1 : 0).toString());
    body.append(new StringBuffer().append("&w=").append(BaseCanvas.isPhoneSupported() ? 1 : 0).toString());
    body.append(new StringBuffer().append("&mjs=").append(GameConfig.mjsVersion).toString());
    body.append(new StringBuffer().append("&appID=").append(GameConfig.appCode).toString());
    try {
      sendRequest(body.toString(), false);
      updateProgress(2);

      if ((this.response != null) && (this.response.startsWith("27"))) {
        LobbyScreen.handleMessage(this.response);
      } else {
        LobbyScreen.showDialog("登录失败", new StringBuffer().append("返回数据无效！").append(this.response).toString());
        this.stopped = true;
      }
    } catch (IOException e) {
      this.stopped = true;
      LobbyScreen.gameState = -600;
      LobbyScreen.resetMenu();
      LobbyScreen.showAlert("GPRS中断", "请重新登录！");
    }

    System.currentTimeMillis();
  }

  private final void sendQueued(String msg) throws IOException {
    // A message of exactly "10" is sent without reading a reply and, on success, ends the session.
    // Any other message that fails is put back at the front of the queue. Both cases rethrow
    // failures as IOException.
    boolean heartbeat = String.valueOf(10).equals(msg);
    try {
      sendRequest(msg, heartbeat);
      if (heartbeat) {
        this.stopped = true;
        this.response = null;
        this.worker = null;
      }
    } catch (Exception err) {
      closeConnections();

      if (!heartbeat) {
        queueFront(msg);
        throw new IOException(err.getMessage());
      }
      throw new IOException(err.getMessage());
    }
  }

  /**
   * Connection mode 1 carries the body in an "autodata" header and returns no stream. Mode 2
   * writes it straight to the output stream. Any other mode buffers it and writes it in one call.
   * Each char goes out through write(int) as a single byte, so the length matches the declared
   * Content-Length.
   */
  public final OutputStream writeBody(String body) throws IOException {
    try {
      if (GameMidlet.connectionMode == 1) {
        connection.setRequestProperty("autodata", body);
        return null;
      }
      if (GameMidlet.connectionMode == 2) {
        int bodySize = body.length();

        connection.setRequestProperty("Content-Length", String.valueOf(bodySize));
        OutputStream dosS = ((OutputConnection) connection).openOutputStream();

        for (int i = 0; i < bodySize; i++) {
          dosS.write(body.charAt(i));
        }

        return dosS;
      }

      connection.setRequestProperty("Content-Length", String.valueOf(body.length()));

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < body.length(); i++) {
        dos.write(body.charAt(i));
      }
      byte[] bt = baos.toByteArray();
      OutputStream out = ((OutputConnection) connection).openOutputStream();
      out.write(bt, 0, bt.length);

      return out;
    } catch (Exception err) {
      err.printStackTrace();
      // Rewrapped with a leading "2" and the exception text, so every failure surfaces as an
      // IOException.
      throw new IOException(new StringBuffer().append("2").append(err).append(err.getMessage()).toString());
    }
  }

  /**
   * Reads one byte at a time until end of stream, turning each byte into a char from 0 to 255,
   * then decodes the whole string.
   */
  public final String readResponse(InputStream in, long contentLength) throws IOException {
    StringBuffer buf = new StringBuffer(500);

    int ch;
    while ((ch = in.read()) != -1) {
      buf.append((char) ch);
    }

    return LobbyScreen.decodeHtml(buf.toString());
  }

  /**
   * Appends "&uid=" and "&uiv=" before encoding. The reply is read only when waitResponse is
   * false. Failures to open the connection, open the input or read are held in err and thrown only
   * after closeConnections, so the connection is closed first.
   */
  public final void sendRequest(String data, boolean waitResponse) throws IOException {
    String err = null;
    data = LobbyScreen.encodeHtml(new StringBuffer().append(data).append("&uid=").append(GameMidlet.userId).append("&uiv=").append(LobbyScreen.uiVersion).toString());

    closeConnections();
    try {
      this.connection = openDefaultConnection();
    } catch (Exception e) {
      err = new StringBuffer().append("HC.open.error").append(e.getMessage()).append(e).toString();
    }

    this.outStream = null;
    if (err == null) {
      this.outStream = writeBody(data);
    }

    this.inStream = null;
    // The input is opened without checking the status when formEncoding is set or the connection
    // mode is above 0; otherwise it needs status 200, and if the status differs inStream stays
    // null.
    if ((err == null) && ((GameMidlet.formEncoding) || (GameMidlet.connectionMode > 0) || (this.connection.getResponseCode() == 200))) {
      try {
        this.inStream = ((InputConnection) this.connection).openInputStream();
      } catch (Exception err_) {
        this.inStream = null;
        err = new StringBuffer().append("DIS.open.error:").append(err_.getMessage()).append(err_).toString();
      }
    }

    this.response = null;

    if ((err == null) && (!waitResponse)) {
      try {
        this.response = readResponse(this.inStream, -1L);
      } catch (Exception err_) {
        err = new StringBuffer().append("read DIS.error:").append(err_.getMessage()).append(err_).toString();
      }
    }

    if (data != null) {
      this.bytesSent += data.length();
    }
    if (this.response != null) {
      this.bytesReceived += this.response.length();
    }

    closeConnections();

    if (err != null)
      throw new IOException(err);
  }

  /**
   * Closes each stream and the connection, ignoring errors, and nulls the fields, so repeated
   * calls do nothing.
   */
  private final void closeConnections() {
    if (this.outStream != null) {
      try {
        this.outStream.close();
      } catch (Exception ignored) {
      }
      this.outStream = null;
    }
    if (this.inStream != null) {
      try {
        this.inStream.close();
      } catch (Exception ignored) {
      }
      this.inStream = null;
    }
    if (this.connection != null) {
      try {
        ((Connection) this.connection).close();
      } catch (Exception ignored) {
      }
    }
    this.connection = null;
  }

  public ServerConnection2() {
    this.lastRequestTime = System.currentTimeMillis();
  }


  public final HttpConnection openConnection(String servletPath, String targetHost) throws IOException {
    // When useProxy is set, the URL goes to gatewayAddress or to the fixed default gateway instead
    // of the target; the real target always travels in X-Online-Host.
    String cs = new StringBuffer().append("http://").append(GameMidlet.useProxy ? (GameConfig.gatewayAddress == null ? "10.0.0.172:80" : GameConfig.gatewayAddress) : targetHost).append(servletPath).toString();

    HttpConnection conn = (HttpConnection) Connector.open(cs, Connector.READ_WRITE, true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("X-Online-Host", targetHost);
    conn.setRequestProperty("Connection", "close");

    if (GameMidlet.useProxy)
      conn.setRequestProperty("accept", "text/vnd.wap.wml");
    else
      conn.setRequestProperty("accept", "text/plain");

    if (GameMidlet.formEncoding)
      conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
    else {
      conn.setRequestProperty("Content-Type", "application/octet-stream");
    }
    return conn;
  }

  /**
   * open connection to server.
   */
  public final HttpConnection openDefaultConnection() throws IOException {
    return openConnection(GameConfig.servletPath, new StringBuffer().append(GameConfig.serverHost).append(GameConfig.gatewayPort).toString());
  }

  /**
   * Like sendRequest, but it appends the "&proxy=" flag instead of the uid fields, targets
   * serverAddress plus proxyPort, and reports progress steps 1 and 2. Most failures return null
   * rather than throwing; getResponseCode can still throw IOException.
   */
  private final String sendViaProxy(String data) throws IOException {
    String dt = LobbyScreen.encodeHtml(new StringBuffer().append(data).append("&proxy=").append(GameMidlet.useProxy ? "1" : "0").toString());

    closeConnections();
    try {
      this.connection = openConnection(GameConfig.servletPath, new StringBuffer().append(GameConfig.serverAddress).append(GameConfig.proxyPort).toString());
    } catch (Exception err) {
      err.printStackTrace();
      return null;
    }

    this.outStream = null;
    try {
      this.outStream = writeBody(dt);
    } catch (Exception err) {
      closeConnections();
      err.printStackTrace();

      return null;
    }

    updateProgress(1);

    this.inStream = null;
    if ((GameMidlet.formEncoding) || (GameMidlet.connectionMode > 0) || (this.connection.getResponseCode() == 200)) {
      try {
        this.inStream = ((InputConnection) this.connection).openInputStream();
      } catch (Exception err) {
        closeConnections();
        err.printStackTrace();
        return null;
      }
    }

    updateProgress(2);
    try {
      String response = readResponse(this.inStream, -1L);
      closeConnections();

      return response;
    } catch (Exception err) {
      closeConnections();
    }

    return null;
  }

  /**
   * Sends the request through the proxy port, trying up to three connection modes.
   * On success the working connection mode is kept.
   */
  private final String requestWithRetries() throws IOException {
    // "0" is the request for mode 0, the connection check.
    String request = "0";

    if (this.mode == 1) {
      // Registration reads four args: index 0 as uname, 1 as pwd, 2 as mobileno and 3 as re.
      request = new StringBuffer().append("1&uname=").append(this.args[0]).append("&pwd=").append(this.args[1]).append("&sex=").append(GameMidlet.isMale ? "0" : "1").append("&mobileno=").append(this.args[2]).append("&v=").append(GameMidlet.version).append("&ism=1").append("&imgidx=").append(LobbyScreen.savedSel).append("&ouid=").append(GameMidlet.userId).append("&opwd=").append(GameMidlet.password).append("&re=").append(this.args[3]).append("&mjs=").append(GameConfig.mjsVersion).append("&appID=").append(GameConfig.appCode).toString();
    } else if (this.mode > 1) {
      // Modes 2 to 4 send the stored command, or build a "2" request from the saved credentials
      // when there is none.
      request = this.command;
      if (request == null) {
        request = new StringBuffer().append("2&uid=").append(GameMidlet.userId).append("&v=").append(GameMidlet.version).append("&pwd=").append(GameMidlet.password).append("&m=").append(BaseCanvas.isSmsEnabled() ? 1 : 0).append("&w=").append(BaseCanvas.isPhoneSupported() ? 1 : 0).append("&ism=1").append("&imgidx=").append(LobbyScreen.savedSel).append("&proxy=").append(GameMidlet.useProxy ? "1" : "0").append("").append("&sex=").append(GameMidlet.isMale ? "0" : "1").append("&mjs=").append(GameConfig.mjsVersion).append("&appID=").append(GameConfig.appCode).toString();
      }
    }

    String serverResponse = null;

    short tmpM = GameMidlet.connectionMode;
    for (int retry = 0; retry < 3; retry++) {
      if (this.stopped) {
        GameMidlet.connectionMode = tmpM;
        return "";
      }

      try {
        Thread.sleep(50L);
      } catch (Exception ignored) {
      }
      // The mode rotates from the starting value, so a start of 2 tries 2, 0, then 1. On a stop or
      // after all tries fail, the original mode is restored.
      GameMidlet.connectionMode = (short) ((tmpM + retry) % 3);
      try {
        serverResponse = sendViaProxy(request);

        // Modes above 1 accept the first reply without checking it, even null.
        if (this.mode > 1) {
          return serverResponse;
        }

        if (serverResponse != null) {
          // Mode 0 needs a reply whose trimmed text starts with "0", and mode 1 needs one starting
          // with "1&". Any other reply moves on to the next connection mode.
          if (((this.mode != 0) || (serverResponse.trim().startsWith("0"))) && ((this.mode != 1) || (serverResponse.startsWith("1&")))) {
            if (serverResponse.indexOf("&uid=") > 0) {
              QueryString params = new QueryString(serverResponse);
              GameMidlet.userId = params.getParam("uid");
            }
            return serverResponse;
          }
        }
      } catch (Exception err) {
        // Exceptions end the retries for modes above 1; modes 0 and 1 go on to the next connection
        // mode.
        if (this.mode > 1) {
          break;
        }
      }
    }

    GameMidlet.connectionMode = tmpM;
    throw new IOException("连接失败！");
  }

}
