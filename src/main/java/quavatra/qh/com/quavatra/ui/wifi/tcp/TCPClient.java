/*
 * Runs a TCP client on its own thread: after a fixed pause it connects to Contants.apHost on port
 * 8000, then reads bytes one at a time and groups them into messages that it hands to the Receive
 * callback. A second thread polls the socket once per second and reports state 0 and an error once
 * the socket is closed. sendData writes from a fresh thread on each call and stores the stream in
 * the shared os field, which run closes when reading ends. Receive callbacks are therefore invoked
 * from these background threads, not from the thread that started the client.
 */
package quavatra.qh.com.quavatra.ui.wifi.tcp;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TCPClient extends Thread {

    /**
     * Shared between send threads, which assign it, and run, which closes it when reading ends; it
     * stays null until the first send that finds a connected socket.
     */
    OutputStream os = null;

    public Socket socket;
    /**
     * Optional listener; every call site checks it for null, so leaving it unset only silences the
     * reports.
     */
    public Receive receive;

    @Override
    public void run() {
        try {

            Log.e("--", "run1");
            if (receive != null) {
                // Code 1 is reported before the five-second wait and the connect; code 2 follows a
                // successful connect, and code 0 comes from the watcher thread.
                receive.connection_state(false, 1);
            }
            // 连接前等待
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            socket = new Socket(quavatra.qh.com.quavatra.constant.Contants.apHost, 8000);
            // Reads block for at most five seconds; a quiet link then throws
            // SocketTimeoutException, an IOException, so the inner catch reports an error and
            // closes the socket.
            socket.setSoTimeout(5000);
            Log.e("--", "run2");
            if (socket.isConnected() && receive != null) {
                receive.connection_state(socket.isConnected(), 2);
            }

            // Watcher thread: it loops until the socket is closed, so it ends only after run,
            // close() or a failed read has closed it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (socket == null) {
                        if (receive != null)
                            receive.error("socket==null");
                    }
                    try {
                        while (socket.isConnected() && !socket.isClosed()) {
                            Thread.sleep(1000);
                        }
                        if (receive != null) {
                            receive.connection_state(false, 0);
                            receive.error("socket is disConnected");
                        }
                    } catch (Exception e) {
                        Log.e("e", e.getMessage() + "");
                        if (receive != null) {
                            receive.error(e.getMessage() + "");
                        }
                    }
                }
            }).start();

            try {
                BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
                DataInputStream dis = new DataInputStream(bis);
                int len = 0;
                byte[] b = new byte[1];//长度为1，说明一个个字节去收数据
                List<Byte> list = new ArrayList();
                // Reading one byte per call lets available() be checked after every byte to find
                // where a burst ends.
                while ((len = dis.read(b)) != -1) {
                    list.add(b[0]);
                    int size = dis.available();//数据收完，available返回的是0
                    // A message ends when no further bytes are buffered. Example: five bytes
                    // arriving together give available() 4, 3, 2, 1, 0, so one 5-byte array is
                    // delivered; bytes split across two arrivals become two messages.
                    if (size == 0 && list.size() > 0) {
                        byte[] bytes = new byte[list.size()];
                        String hexData = "";
                        for (int j = 0; j < list.size(); j++) {
                            bytes[j] = list.get(j);
                            // & 0x00FF turns the signed byte into 0..255, so a byte of -1 prints
                            // as ff.
                            hexData += " " + String.format("%02x", bytes[j] & 0x00FF);
                        }
                        Log.e("sd", "data = " + hexData);
                        if (receive != null) {
                            receive.receive(bytes);

                        }
                        //本次数据已接受完了，清空集合，再接受下一批数据
                        list.clear();
                    }
                }

                // Reached when read returns -1 because the peer ended the stream; after a
                // one-second pause the stream and socket are closed.
                try {

                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    Log.e("--", "finally");
                    if (os != null) {
                        os.close();
                    }
                    if (this.socket != null) {
                        this.socket.close();
                    }
                }

            } catch (IOException e) {
                // Timeouts, resets and a close() from another thread all land here, ending run
                // after the error report.
                Log.e("read", "e" + e.getMessage());
                if (receive != null) {
                    receive.error(e.getMessage());
                }
                e.printStackTrace();
                if (os != null) {
                    os.close();
                }
                if (this.socket != null) {
                    this.socket.close();
                }
            }

        } catch (IOException e) {
            // Reached when the connect itself fails or closing after a read error throws; only
            // error is reported here, with no state callback.
            Log.e("--", "-" + e.getMessage());
            if (receive != null) {
                receive.error(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * True only while a socket exists, has connected and has not been closed.
     */
    public boolean isconn() {

        if (socket != null) {
            return socket.isConnected() && !socket.isClosed();
        }
        return false;
    }

    /**
     * Closing the socket makes the blocked read in run throw, which ends run through its
     * read-error branch.
     */
    public void close() {

        if (socket != null) {
            try {
                socket.close();

            } catch (IOException e) {
                e.printStackTrace();
                if (receive != null) {
                    receive.error(e.getMessage());
                }
            }
        }

    }

    /**
     * Each call starts its own thread, so two quick calls are not ordered against each other; data
     * is dropped without notice when the socket is null or not connected.
     */
    public void sendData(final byte[] data) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String hexData = "";
                    if (data != null && data.length > 0) {
                        for (byte b : data) {
                            hexData += " " + String.format("%02x", b & 0x00FF);
                        }
                    }
                    Log.e("socket", "sendData " + hexData);

                    if (socket != null && socket.isConnected()) {
                        os = socket.getOutputStream();
                        if (os != null) {
                            os.write(data);
                            os.flush();//write写出去的数据不会立即发出，而是会保留在那里，等满足某些条件时才会被发出，flush()方法的作用就是将写出去了但是保存在某处的数据立即发出。
                        } else {
                            Log.e("socket", "sendData os=null");
                        }
                    }
                } catch (IOException e) {
                    Log.e("socket", "error =" + e.getMessage());
                    if (receive != null) {
                        receive.error(e.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("socket", "error =" + e.getMessage());
                    if (receive != null) {
                        receive.error(e.getMessage());
                    }
                }
            }
        }).start();

    }

    public interface Receive {
        /**
         * device_state carries the code 0, 1 or 2 passed by run and its watcher thread.
         */
        void connection_state(boolean state, int device_state);//设备连接状态，true已连接，false未连接

        void receive(byte[] data);

        void error(String e);
    }


}
