/*
 * Sends the monitoring database's pending events to a fixed host over UDP, one datagram per chunk
 * of lines. upload reads the blob, splits it on newlines and packs the lines into chunks. sendData
 * then transmits each chunk and calls finishUpload once per chunk, whether or not the send worked.
 * finishUpload counts those calls against the chunk total and clears the uploading flag when all
 * are counted. If upload was called while a pass was busy, finishUpload then replays one of those
 * deferred requests.
 */
package com.syrenor.libs.monitoring;

import com.syrenor.libs.core.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MonitoringUploader {

    /***********************CONSTANTS***********************/

    private static final int PORT = 30666;
    private final String HOST = "beacon.orbit.example";

    /***********************FIELDS***********************/

    private boolean mIsUploading;
    /**
     * Counts upload calls that arrived while a pass was running; each finished pass consumes one
     * and starts another.
     */
    private int mPendingUploadRequests;

    /**
     * Number of finishUpload calls in the current pass, compared against mTotalUploads to detect
     * the end of the pass.
     */
    private int mResponsesCount;
    private int mTotalUploads;

    private InetAddress mIpAddress;
    private DatagramSocket mClientSocket;
    private MonitoringDatabase mDatabase;

    /***********************INITIALIZATION***********************/

    MonitoringUploader(MonitoringDatabase database, boolean debug) {
        this.mDatabase = database;
        mIsUploading = false;
    }

    /***********************PUBLIC***********************/

    void upload() {
        if (isUploading()) {
            mPendingUploadRequests ++;
            Logger.log(this, "Upload already in progress. Aborting.");
            return;
        }

        synchronized (this) {
            mIsUploading = true;
        }

        String data = mDatabase.getUploadBlobString();
        if (data.length() == 0) {
            Logger.log(this, "Abandoning upload. There are no new events.");
            finishUpload();
            return;
        }

        List<String> items = Arrays.asList(data.split("\n"));
        List<String> packets = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String item : items) {
            current.append(String.format("%s\n", item));
            // A chunk is closed only once it passes 1024 chars, so it can exceed that: two
            // 600-char lines become one 1202-char chunk (601 + 601).
            if (current.length() > 1024) {
                packets.add(current.toString());
                current.setLength(0);
            }
        }
        packets.add(current.toString());

        // Set before any send so that finishUpload has the right total to compare against.
        mTotalUploads = packets.size();
        mResponsesCount = 0;
        int packetId = 0;
        for (String packet : packets) {
            sendData(packet, packetId++);
        }
    }

    /***********************PRIVATE***********************/

    private boolean isUploading() {
        return mIsUploading;
    }

    private void sendData(String data, int blobId) {
        try {
            Logger.log(this, "Trying to send = %s", data);
            byte[] sendData = data.getBytes();

            // The host lookup and the socket are created on first use and reused for later
            // packets.
            if (mIpAddress == null) {
                mIpAddress = InetAddress.getByName(HOST);
            }
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, mIpAddress, PORT);
            if (mClientSocket == null) {
                mClientSocket = new DatagramSocket();
            }
            mClientSocket.send(sendPacket);

            Logger.log(this, "Successfully uploaded events");
            mDatabase.deleteUploadedData();
        } catch (Exception e) {
            Logger.log(this, "Failed to upload to (%s): %s", HOST, e.getMessage() != null ? e.getMessage() : "");
        } finally {
            finishUpload();
        }
    }

    private void finishUpload() {
        mResponsesCount ++;
        if (mResponsesCount >= mTotalUploads) {
            synchronized (this) {
                mIsUploading = false;

                if (mPendingUploadRequests > 0) {
                    mPendingUploadRequests --;
                    upload();
                }
            }
        }
    }
}
