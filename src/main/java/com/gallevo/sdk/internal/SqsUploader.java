/*
 * Sends lists of records to an Amazon SQS queue in the us-west-2 region. uploadDataPoints splits a
 * list into sublists sized from the first record's upload size, and sendBatch turns each sublist
 * into one message. A message is built by converting each record to a map, writing the maps with
 * the DOCUMENT element writer, gzipping the result, wrapping it in a Thrift DataRecord with the
 * application, user and driver ids, and Base64-encoding the binary form. Sending stops at the
 * first failed batch, and the caller gets the timestamp of the last record that went out.
 */
package com.gallevo.sdk.internal;

import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.InvalidMessageContentsException;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.ByteString;

public final class SqsUploader {
    private String queueUrl;
    private String applicationId, userId, driverId;
    private AmazonSQSClient sqsClient;
    private Gzip encoder;
    /**
     * A running total of Base64 characters sent by this instance. uploadDataPoints reads the
     * difference to log each call's volume.
     */
    long bytesSent = 0;
    /**
     * The per-message budget in bytes that decides how many records go into each batch.
     */
    private static final int UPLOAD_LIMIT = 3 * 65536;

    public SqsUploader(String applicationId, String driverId, String userId,
                       String queueNameSuffix, AWSCredentials awsCredentials) {

        this.applicationId = applicationId;
        this.driverId = driverId;
        this.userId = userId;

        // Both the connect and socket timeouts are 10000 ms, so a stalled send fails with a client
        // exception instead of hanging the upload.
        sqsClient = new AmazonSQSClient(awsCredentials,
                new ClientConfiguration()
                        .withConnectionTimeout(10000)
                        .withSocketTimeout(10000));

        sqsClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        queueUrl = "https://us-west-2.queue.amazonaws.com/" + queueNameSuffix;
        DebugLogger.debugTagged("SQSUploader", "<init>",
                "Uploading to queue: " + queueUrl);

        encoder = new Gzip();
    }

    /**
     * Builds and sends one message for a non-empty batch of a single record class. Returns true
     * only after sendMessage returns; SQS, serialization and IO errors are logged and give false.
     */
    private <T extends Record> boolean sendBatch(List<T> batch) {
        try {
            List<Map<String, Object>> logs = new ArrayList<Map<String, Object>>();
            for (T record : batch) {
                logs.add(record.asMapForUpload());
            }

            Map<String, Object> serializedData = new HashMap<String, Object>();
            serializedData.put("data_points", logs);
            // The buffer size is derived from the length of the map's string form; it must be
            // large enough for the writer's output, since only the bytes up to the limit after
            // flip are copied out.
            ByteBuffer bb = ByteBuffer.allocate(2*serializedData.toString().length() + 36).
                    order(ByteOrder.LITTLE_ENDIAN);
            ElementKind.DOCUMENT.getWriter().write(bb, serializedData);
            ((Buffer) bb).flip();
            byte[] byteArr = new byte[bb.limit()];
            bb.get(byteArr);

            byte[] compressedLogs = Gzip.compress(byteArr);

            // The whole batch is labelled with the type of its first record, so a batch must not
            // mix record classes.
            Class datapointClass = batch.get(0).getClass();
            DataPointType dataPointType = DataPointTypes.typeOf(datapointClass);

            // A class with no DataPointType is reported and the batch is not sent, which
            // uploadDataPoints treats as a failure.
            if (dataPointType == null) {
                new IllegalArgumentException(
                        String.format("Unknown DataPoint class %s",
                                batch.get(0).getClass().getName())
                );
                ErrorReporter.report();
                return false;
            }

            DataRecord.DataRecordBuilder recordBuilder = new DataRecord.DataRecordBuilder()
                    .setVersionId(Short.valueOf((short) 3))
                    .setDataType(dataPointType)
                    .setDriverId(driverId)
                    .setPayload(ByteString.of(compressedLogs));

            recordBuilder.clientType = ClientType.android;
            recordBuilder.dataVersionId = (short) 3;
            recordBuilder.applicationId = applicationId;
            recordBuilder.userId = userId;

            // Only these three classes get a payloadSensedFrequency (2.0, 1.0 and 5.0); other
            // types leave it at the builder default.
            if (datapointClass == HighFreqGps.class) {
                recordBuilder.payloadSensedFrequency = 2.0;
            } else if (datapointClass == GPS.class) {
                recordBuilder.payloadSensedFrequency = 1.0;
            } else if(datapointClass == Motion.class) {
                recordBuilder.payloadSensedFrequency = 5.0;
            }

            DataRecord record = recordBuilder.buildData();
            BufferTransport bufferTransport = new BufferTransport();
            BinaryProtocol binaryProtocol = new BinaryProtocol(bufferTransport);
            record.write(binaryProtocol);

            // The Thrift bytes are Base64-encoded on one line with NO_WRAP, because an SQS message
            // body is text.
            String messageBody = Base64.encodeToString(bufferTransport.b.readByteArray(),
                    Base64.NO_WRAP);
            SendMessageRequest sendMessageRequest = new SendMessageRequest(
                    queueUrl,
                    messageBody
            );
            sqsClient.sendMessage(sendMessageRequest);
            bytesSent += messageBody.length();
            return true;
        } catch (InvalidMessageContentsException e) {
            DebugLogger.debugTagged("SQSUploader", "uploadDataPointsBatch",
                    "Invalid JSON encoding", e);
        } catch (AmazonServiceException e) {
            DebugLogger.debugTagged("SQSUploader", "uploadDataPointsBatch",
                    "Amazon service could not receive data " +
                            batch.get(0).getClass().getName() +
                            ". Num datapoints: " + batch.size(), e);
        } catch (AmazonClientException e) {
            DebugLogger.debugTagged("SQSUploader", "uploadDataPointsBatch",
                    "Amazon client could not send data", e);
        } catch (IOException e) {
            DebugLogger.debugTagged("SQSUploader", "uploadDataPointsBatch",
                    "Couldn't write Data to protocol: " + e.getMessage());
        }
        return false;
    }

    /**
     * Uploads the provided list of dataPoints to queue specified by
     * {@code queueUrl}, {@code applicationId} and {@code userId} using the
     * provided {@code sqsClient}.
     *
     * Each batch is kept at about {@link #UPLOAD_LIMIT} bytes.
     *
     * If the upload fails at any point, the method returns time stamp of the
     * point which was successfully uploaded, defaults to -1 otherwise.
     *
     * @param batch  dataPoints to upload
     * @return timestamp of the last dataPoint Successfully Uploaded, -1 otherwise.
     */
    public <T extends Record> long uploadDataPoints(List<T> batch) {
        // An empty list returns -1 before the size estimate below reads its first element.
        if (batch.size() == 0) {
            return -1;
        }
        if (queueUrl == null) {
            DebugLogger.debugTagged("SQSUploader", "uploadDataPoints",
                    "Could not discover the SQS queue URL during upload.");
            return -1;
        }
        // Just an approximation for one data point, not exactly what will be uploaded beacuse of
        // the serialization overhead of the Map.toString() method
        int singlePointSize = (batch.get(0).uploadSizeBytes() * 5 / 4);
        // With 125 bytes per point, 196608 / 125 gives batches of 1572 records.
        int batchSizeLimit = UPLOAD_LIMIT / singlePointSize;
        long ourBytesSent = bytesSent;
        int numPointsSent = 0;
        long timestampSent = -1;
        for (int start=0; start < batch.size(); start=start+batchSizeLimit) {
            if (Thread.currentThread().isInterrupted()) {
                // An interruption returns the progress so far, so the caller can resume after the
                // last record sent.
                return timestampSent;
            }
            int end = Math.min(start+batchSizeLimit, batch.size());
            List<T> subList = batch.subList(start, end);
            boolean success = sendBatch(subList);
            // The first failure ends the upload, so records after it are never sent out of order
            // and the returned timestamp still marks an unbroken prefix.
            if (!success) {
                break;
            }
            // Takes the timestamp of the sublist's last element, which is the last record sent so
            // far.
            timestampSent = subList.get(subList.size() - 1).timestamp;
            numPointsSent += subList.size();
        }
        if (numPointsSent != 0) {
            DebugLogger.debugTagged("SQSUploader", "uploadDataPoints",
                    "Uploaded %s. %d/%d points, %d bytes, till %d.",
                    batch.get(0).getClass().getName(), numPointsSent,
                    batch.size(), (bytesSent - ourBytesSent), timestampSent);
        }
        return timestampSent;
    }

}
