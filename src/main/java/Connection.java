/*
 * Runs one client session on its own worker thread. The constructor picks direct, proxy or plain
 * mode from settings and starts run(). run() opens a socket, can first log in to a gate or proxy,
 * then repeats the greeting and login stages against the target host and enters a polling loop.
 * Each step chains buildPacket, which encodes a request and sets expectedLength, then exchange,
 * which sends it and reads exactly expectedLength bytes, then handleResponse, which decrypts,
 * verifies, dispatches and advances stage. These share stage, expectedLength, status, sessionKey,
 * sessionIv and cipher, so they must run in that order; other callers add requests through
 * queue/enqueue.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import crypto.Checksum;
import crypto.Cipher;
import crypto.Encryptor;

public class Connection implements Runnable {

    private static String connectionPrefix = "Connection ", errorWord = "error";
    /**
     * One-shot type byte for the next stage-2 packet; buildPacket writes it into the header and
     * resets it to 0, and a non-zero value also ends the idle wait in run.
     */
    public byte messageType = 0;
    /**
     * sessionKey holds 4 bytes copied into every stage-2 header and replaced from each decrypted
     * reply header; sessionIv starts as the 16-byte greeting and is overwritten in place from the
     * login reply.
     */
    public byte[] sessionKey, sessionIv, payload;

    /**
     * stage is 0 (greeting), 1 (login) or 2 (session); expectedLength is the byte count the next
     * exchange must read, 16 for the greeting; status 0 means healthy and any other value makes
     * handleResponse return false; pollDelay is the idle sleep in ms, 0 meaning send again at
     * once.
     */
    public int stage = 0, expectedLength = 16, status = 0, pollDelay = 0;
    /**
     * ok holds the result of the last handleResponse and ends run's loop when false; these flags
     * are volatile so a change made on another thread is seen without locking.
     */
    public volatile boolean fastPoll, ok = true, connected = false;
    /**
     * pollTimeout is the ms of inactivity after which fast polling marks the next packet as type
     * 1; a zero setting becomes 1000000000 in the constructor.
     */
    public long lastActivity = 0, pollTimeout;
    public boolean firstRequest = true, longPoll, useEncryption;
    private boolean directMode = false, proxyMode = false, toComputer = false;
    private StreamConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;
    /**
     * lastPacketType keeps the low three type bits of the last reply that carried a body, or -1;
     * run reads it to accept a gate registration.
     */
    private int defaultHostPort = 6100, defaultGatePort = 6101, lastPacketType = -1;
    public volatile boolean stopped = false;
    private String lastError = "", host, login, passwordHash, serverAddress;
    private Thread worker;
    private Checksum checksumState;
    /**
     * First-in, first-out list of Resource requests waiting to be sent, touched only through the
     * synchronized queue method.
     */
    private Vector pendingRequests;
    private Cipher cipher;
    private main app;
    
    /**
     * Maps status to a label key "E<id>", adjusting the id for direct mode and for the target leg;
     * e.g. status 10 in direct mode with toComputer gives "E17". Unmapped codes such as 7 give the
     * "E2" label followed by ": N7". A "~" in the label is replaced by the host, and any recorded
     * exception text is appended after a blank line.
     */
    public String getStatusMessage() {
        String description;
        int id = -1;
        switch (status) {
        case 0:
            id = 1;
            break;

        case 1:
            id = 2;
            if (directMode)  id = (toComputer) ? 16: 13;
            break;

        case 2:
            id = 3;
            break;

        case 3:
        case 4:
            id = 4;
            break;

        case 5:
            id = 5;
            if (toComputer && directMode)  id = 12;
            break;

        case 8:
            id = 6;
            break;

        case 9:
            id = 7;
            break;

        case 10:
            id = 10;
            if (directMode)  id = (toComputer)? 17: 14;
            break;

        case 11:
            id = 11;
            if (directMode)  id = (toComputer)? 18: 15;
            break;

        case 12:
        case 13:
            id = 19;
            break;

        case 14:
            id = 21;
            break;

        default:
            break;
        }
        if (id == -1)  description = main.getInstance().labels.get("E2") + ": N" + Utils.intToString(status);
        else description = main.getInstance().labels.get("E" + Utils.intToString(id));

        if (description.indexOf("\u007e") != -1)  description = Utils.replaceAll(description, "\u007e", host);
        if (lastError != null && lastError.length() > 0)  description = description + "\r\n\r\nException: " + lastError;
        return description;
    }

    /**
     * Three modes: no name with drop set only reports whether requests wait, returning an empty
     * Resource if so and null if not; no name pops the oldest request and zeroes pollDelay so run
     * sends without an idle wait; a name appends a request and returns null. Synchronized because
     * the worker pops while other callers append.
     */
    public synchronized Resource queue(String name, boolean drop, byte[] data) {
        Resource out = null;

        if (name == null && drop) {
            if (pendingRequests.size() > 0) out = new Resource("", null);
            return out;
        }

        if (name == null) {
            if (pendingRequests.size() > 0) {
                out = (Resource)pendingRequests.elementAt(0);
                pendingRequests.removeElementAt(0);
                pollDelay = 0;
            }
        } else {
            // With drop set, queued commands starting with "S " are removed before the new one is
            // added; i steps back after each removal so the element shifted into slot i is still
            // checked.
            if (drop) {
                int i;
                for (i = 0; i < pendingRequests.size(); i++) {
                    String command = ((Resource)pendingRequests.elementAt(i)).name;
                    if (command != null && command.length() > 2 && command.substring(0 ,2).equals("S ")) {
                        pendingRequests.removeElementAt(i);
                        i--;
                    }
                }
            }
            pendingRequests.addElement(new Resource(name, data));
        }
        return out;
    }

    public Resource enqueue(String name) {
        return queue(name, false, null);
    }

    /**
     * Encodes one request for the current stage and sets expectedLength to the reply header size.
     * Stage 2 gives a prefix byte, 24 bytes of encrypted header and the encrypted body; stage 1
     * gives a fixed 48-byte login block; stage 0 gives null because run sends the greeting bytes
     * itself. An exception is recorded in lastError and reported, and whatever output exists,
     * possibly null, is returned.
     */
    public byte[] buildPacket(Resource request, int prefix) {
        byte[] output = null;
        long contentSum = 0;

        try {
            // A null request becomes an empty one, which yields a header-only poll packet.
            if (request == null) {
                request = new Resource("", null);
            }

            // Only text requests are escaped; binary data is sent as given and forces messageType
            // 5 below.
            if (request.data == null) {
                request.name = Utils.escapeUnicode(request.name);
            }

            if (stage == 2) {
                byte[] temp = null;

                if (request.data == null) temp = request.name.getBytes();
                else {
                    temp = request.data;
                    messageType = 5;
                }

                // The checksum covers the plaintext and is taken only when there is a body; an
                // empty body keeps contentSum 0 and skips body encryption.
                int count = temp.length;
                if (count > 0) {
                    checksumState.reset();
                    checksumState.update(temp, 0, count);
                    contentSum = checksumState.getValue();
                    temp = cipher.encrypt(temp);
                }

                // 13-byte plain header: bytes 0-3 sessionKey, 4-7 checksum, 8 type with bit 128
                // set when encryption is off, 9-12 plaintext body length; e.g. an 8-byte text
                // request puts 8 in bytes 9-12.
                byte[] header = new byte[13];
                System.arraycopy(sessionKey, 0, header, 0, 4);
                System.arraycopy(Utils.longToBytesLE(contentSum), 0, header, 4, 4);
                header[8] = messageType;
                if (!useEncryption)  header[8] |= 128;
                // The type applies to this one packet only.
                messageType = 0;
                System.arraycopy(Utils.longToBytesLE(count) , 0, header, 9, 4);
                header = cipher.encrypt(header);

                // The first 24 bytes of the encrypted header follow the prefix byte, so the body
                // starts at offset 25.
                output = new byte[temp.length + 25];
                output[0]  = (byte) prefix;
                System.arraycopy(header, 0, output, 1, 24);

                if (temp.length > 0) {
                    System.arraycopy(temp, 0, output, 25, temp.length);
                }
                // The reply starts with a 25-byte block: a status byte and a 24-byte encrypted
                // header.
                expectedLength = 25;
            }

            // Login block: 16-byte Encryptor digest of the upper-cased, trimmed login, then 32
            // bytes of sessionIv encrypted under a key taken from the hex password hash.
            if (stage == 1) {
                output = new byte[48];
                Encryptor enc = new Encryptor();
                enc.reset();
                enc.update(Utils.escapeUnicode(login.toUpperCase().trim()));
                System.arraycopy(enc.digest(), 0, output, 0, 16);

                cipher.init(Utils.hexToBytes(passwordHash));
                byte[] authenticator = cipher.encrypt(sessionIv);
                
                System.arraycopy(authenticator, 0, output, 16, 32);
                // The login reply is a status byte plus 32 encrypted bytes.
                expectedLength = 33;
            }

        } catch (Exception e) {
            lastError = e.getMessage();
            Utils.reportError("ne" + stage, this, e);
        }
        return output;
    }

    /**
     * Decodes one reply for the current stage and returns ok. The stage blocks are tested from 2
     * down to 0, so a block that advances stage does not also feed the same packet to the next
     * stage's block. A null packet or an already non-zero status returns false at once; an
     * exception records lastError and returns ok as it stands.
     */
    public boolean handleResponse(byte[] packet) {

        if (stopped)  return false;
        // Cleared first so every early exit reports failure and no stale packet type.
        ok = false;
        lastPacketType = -1;

        try {
            if (packet == null || status != 0)  return false;

            if (stage == 2) {
                // A first byte other than 3 is a refusal; a reply of 25 zero bytes sets status 14,
                // bumps the "E21" counter, keeps the new count as lastError and appends it to the
                // "E" setting.
                if (packet[0] != 3) {
                    status = 6;
                    int index = 0;
                    while (index < packet.length && packet[index] == 0)  index += 1;
                    if (index == 25) {
                        status = 14;
                        int id = app.settings.getInt("E21") + 1;
                        
                        app.settings.putInt("E21", id);
                        lastError = Utils.intToString(id);
                        if (main.getInstance().settings != null)
                            main.getInstance().settings.put("E", main.getInstance().settings.get("E") + "he" + id);
                    }
                } else {
                    // Decrypts header bytes 1-24; the first 4 become the sessionKey for the next
                    // request and bytes 9-12 give the body length to read.
                    packet = cipher.decrypt(packet, 1, 24);
                    System.arraycopy(packet, 0, sessionKey, 0, 4);

                    int type = packet[8];
                    expectedLength = (int)Utils.readLong(packet, 9);

                    if (expectedLength > 0) {
                        pollDelay = 0;
                        // exchange(null) sends nothing and reads exactly expectedLength body bytes
                        // from the same socket.
                        byte[] body = exchange(null);
                        if (status != 0 || stopped) return false;

                        // Only the low three bits pick the payload kind; the higher bits are flags
                        // read from packet[8] directly.
                        type &= 7;
                        lastPacketType = type;
                        if (type == 1) {
                            // The high flag bit marks a payload sent without encryption
                            if ((packet[8] & 128) == 0) {
                                cipher.chaining = true;
                                body = cipher.decrypt(body, 0, expectedLength);
                                cipher.chaining = false;
                            }
                        } else {
                            body = cipher.decrypt(body, 0, expectedLength);
                        }

                        // Checksum of the decrypted body, checked against header bytes 4-7; a
                        // mismatch sets status 7, which ends the session loop.
                        checksumState.reset();
                        checksumState.update(body, 0, body.length);

                        // Compare checksum
                        if (!Utils.regionMatches(Utils.longToBytesLE(checksumState.getValue()), packet, 4, 4)) {
                            status = 7;
                        } else {
                            ok = true;

                            if (type == 1 || type == 5) {
                                if (type == 5 && this == main.connection && main.fileManager != null)  main.fileManager.notifyProgress(100, "", body);
                                
                                if (type == 1) {
                                    if (this == main.connection) {
                                        // Type 1 bodies hold records of a 4-byte length followed
                                        // by that many bytes, each stored in payload before
                                        // posting message 5. Example: a 10-byte body starting with
                                        // length 6 yields one payload from offsets 4-9, then
                                        // offset 10 ends the loop. A negative or overrunning
                                        // length stops parsing, and payload is replaced for each
                                        // record.
                                        int offset = 0;
                                        do {
                                            int length = (int)Utils.readLong(body, offset);
                                            if (length < 0 || length > body.length - offset - 4)  break;
                                            payload = new byte[length];
                                            System.arraycopy(body, offset + 4, payload, 0, length);
                                            if (this == main.connection)  main.postMessage(5, "");
                                            offset += length + 4;
                                        } while (offset < body.length);
                                    }
                                }
                            } else {
                                // The other kinds carry text, unescaped and with carriage returns
                                // turned into spaces; types 2 and 6 post the same message code.
                                String details = Utils.unescape(body, 0, body.length);
                                switch (type) {
                                case 0:
                                    if (this == main.connection)  main.postMessage(3, details.replace('\r', ' '));
                                    break;

                                case 2:
                                    if (this == main.connection)  main.postMessage(8, details.replace('\r', ' '));
                                    break;

                                case 6:
                                    if (this == main.connection)  main.postMessage(8, details.replace('\r', ' '));
                                    break;

                                case 3:
                                    if (this == main.connection)  main.postMessage(6, details.replace('\r', ' '));
                                    break;

                                case 4:
                                    if (this == main.connection && main.fileManager != null)  main.fileManager.showText(details);
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                    } else {
                        // Empty reply: slow down polling unless flag 0x20 is set
                        if ((packet[8] & 32) == 0)  pollDelay = 100;
                        ok = true;
                    }
                }
            }

            if (stage == 1) {
                // A zero status byte means the login was refused.
                if (packet[0] == 0) {
                    status = 5;
                } else {
                    // Session key and IV follow the status byte
                    packet = cipher.decrypt(packet, 1, 32);
                    // Decrypted bytes 0-3 become a new sessionKey and bytes 4-19 are copied into
                    // the existing sessionIv array.
                    sessionKey = new byte[4];

                    System.arraycopy(packet, 0, sessionKey, 0, 4);
                    System.arraycopy(packet, 4, sessionIv, 0, 16);
                    ok = true;

                    // Re-key the cipher with the received IV
                    cipher.init(sessionIv);

                    // Stage moves to 2 here, before the version and mode checks below.
                    stage += 1;
                    String info = "";
                    int value = 0;
                    byte minor = 0;
                    byte major = 0;

                    // A 23-byte decrypted reply carries the minor version at byte 20, the major at
                    // 21 and a mode value in the low three bits of 22; any other length sets
                    // status 11.
                    if (packet.length == 23) {
                        major = packet[21];
                        minor = packet[20];
                        value = packet[22] & 7;

                        // When the target is the configured proxy account itself, mode values
                        // other than 1 and 3 set status 8.
                        if (this.app.proxyUsername.equals(login) && this.app.proxyAddress.equals(host) && value != 1 && value != 3) {
                            status = 8;
                            ok = false;
                        }

                        // Values 0 and 1 add a proxy line to the ready text, disabled for 0 and
                        // enabled for 1.
                        if (value < 2) {
                            info = "\n" + app.labels.get(main.keyProxy) + ": ";
                            if (value == 0) info = info + app.labels.get(main.keyDisabled);
                            else info = info + app.labels.get(main.keyEnable);
                        }
                    } else {
                        status = 11;
                        ok = false;
                    }

                    // Value 2 turns on long polling, which run passes to getDeviceInfo for the
                    // first queued request.
                    if (value == 2)  longPoll = true;
                    // Outside direct mode a server with major version below 2 sets status 9.
                    if (!directMode && major < 2 && packet.length == 23) {
                        status = 9;
                        ok = false;
                    }

                    // The ready message is posted only for a plain connection or for the target
                    // leg of a relayed one, so gate and proxy logins post nothing here; code 0 is
                    // used when the target is the proxy account, 1 otherwise.
                    if (ok && packet.length == 23 && (!directMode && !proxyMode || toComputer)) {
                        value = 1;

                        if (this.app.proxyUsername.equals(login) && this.app.proxyAddress.equals(host))
                            value = 0;

                        main.postMessage(value, main.labels.get(main.keyReady)
                        + "\n\n" + main.labels.get(main.keySerVer) + " " +
                        major + "."
                        + minor + info);
                    }
                }
            }

            if (stage == 0) {
                // The 16-byte greeting becomes the IV that the login block encrypts.
                sessionIv = packet;
                
                ok = true;

                stage += 1;
                // A wrong greeting length gives status 10 on the first request and 66 afterwards.
                if (packet.length != 16) {
                    if (firstRequest)  status = 10;
                    else status = 66;
                    
                    ok = false;
                }
                firstRequest = false;

            }

        } catch (Exception e) {
            lastError = e.getMessage();
            Utils.reportError("nd" + stage, this, e);
        }
        return ok;
    }

    /**
     * Closes the socket and both streams and nulls them so the next exchange opens a new
     * connection; close errors are ignored.
     */
    public void closeStreams() {
        try {
            if (connection != null)  connection.close();
            if (input != null)       input.close();
            if (output != null)      output.close();
            
            input = null;
            output = null;
            connection = null;

        } catch (Exception e) {
        }
    }


    /**
     * Opens a socket to host on first use, writes dataToSend if given, then blocks until exactly
     * expectedLength bytes arrive, the stream ends or stopped is set. Returns the bytes, or null
     * after setting status: 13 for a security refusal, 12 for a bad address, 1 or 2 when the host
     * is not found, 1 when streams cannot open, 3 for a short read and 4 for an I/O error.
     */
    public byte[] exchange(byte[] dataToSend) {

        byte[] response = null;
        try {
            if (connection == null) {
                input = null;
                output = null;

                try {
                    long time = System.currentTimeMillis();
                    try {
                        connection = (StreamConnection)Connector.open("socket://" + host, Connector.READ_WRITE);
                    } catch (SecurityException e) {
                        lastError = e.getMessage();
                        status = 13;
                        return null;

                    } catch (IllegalArgumentException e) {
                        lastError = e.getMessage();
                        status = 12;
                        return null;

                    } catch (ConnectionNotFoundException e) {
                        lastError = e.getMessage();
                        status = 1;
                        // A failure within 100 ms of the attempt is reported as status 2 instead
                        // of 1.
                        if (time + 100 > System.currentTimeMillis())  status = 2;
                        return null;
                    }

                    if (connection == null || (input = connection.openInputStream()) == null || (output = connection.openOutputStream()) == null) {
                        status = 1;
                        closeStreams();
                        return null;
                    }
                } catch (Exception e) {
                    lastError = e.getMessage();
                    status = 1;
                    return null;

                } catch (Throwable e) {
                    lastError = "+" + e.getMessage();
                    status = 1;
                    return null;
                }
            }

            if (dataToSend != null && !stopped) {
                output.write(dataToSend);
                output.flush();
                main.outgoingBytes += dataToSend.length;
            }

            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];

            int read = 0;
            int bytesRead = 0;
            // Reads at most 256 bytes per call and never past expectedLength; e.g. 600 expected
            // bytes take at least three reads, of up to 256, 256 and 88. A read of 0 just loops
            // again.
            while (!stopped && bytesRead != expectedLength && read != -1) {
                int count = expectedLength - bytesRead;
                if (count > 256)  count = 256;
                read = input.read(chunk, 0, count);

                if (read > 0) {
                    main.incomingBytes += read;
                    bytesRead = bytesRead + read;
                    received.write(chunk, 0, read);
                }
            }

            if (bytesRead != expectedLength) {
                status = 3;
                response = null;
            } else {
                response = received.toByteArray();
            }
        } catch (Exception e) {
            lastError = e.getMessage();
            status = 4;
            response = null;
        }

        // Connect failures (1 or 2) on the first request become status 10; any failure after the
        // first request outside stage 2 becomes 11.
        if (firstRequest && status != 0 && status <= 2)  status = 10;
        if (!firstRequest && status != 0 && stage != 2)  status = 11;
        return response;
    }

    /**
     * Drives one full session and closes the streams on every exit. The thread returns at once
     * unless this object is main.connection; the 100 ms sleep before that check leaves the creator
     * time to store it there after the constructor starts the thread.
     */
    public void run() {
        try {
            Thread.sleep(100);

            String info = "";
            byte nextType = 0;
            Resource request = null;
            lastActivity = System.currentTimeMillis();

            if (this != main.connection)    return;

            // The waiting text names the target, plus the proxy account or the gate and computer
            // number depending on mode.
            if (proxyMode) {
                main.postMessage(0, main.labels.get(main.keyConnectTo) + " "
                        + app.username + '@' + app.host + "\n" +
                        main.labels.get(main.keyProxy)  + " " + app.proxyUsername + '@' + app.proxyAddress + "\n" +
                        main.labels.get(main.keyPleaseWait));

            } else if (directMode) {
                main.postMessage(0, main.labels.get(main.keyConnectTo) + ":\n" +
                        main.labels.get(main.keyComputerNumber) + " " +
                        app.host + "\n" + main.labels.get(main.keyUsername) + " " + app.username + "\n" +
                        main.labels.get(main.keyGate) + " " + serverAddress + "\n" +
                        main.labels.get(main.keyPleaseWait));
            } else {
                main.postMessage(0, main.labels.get(main.keyConnectTo) + " " +
                        app.username + '@' + app.host + "\n" + main.labels.get(main.keyPleaseWait));
            }

            Thread.sleep(50);

            // A relayed session first logs in to the gate or proxy with the same greeting and
            // login stages; the stored gate credentials are used only in direct mode with no proxy
            // address.
            if (proxyMode || directMode) {
                if (directMode && app.proxyAddress.length() <= 0) {
                    // Use the stored gate with its saved credentials
                    host = serverAddress;
                    login = app.settings.get(main.keyGate + main.keyUsername);
                    passwordHash = app.settings.get(main.keyGate + main.keyPassword);

                } else {
                    host = app.proxyAddress;
                    login = app.proxyUsername;
                    passwordHash = app.proxyPasswordHash;
                }

                if (passwordHash == null || passwordHash.length() == 0) {
                    Encryptor enc = new Encryptor();
                    enc.reset();
                    enc.update(Utils.escapeUnicode(passwordHash));
                    passwordHash = enc.digestString();
                }

                boolean accepted = false;
                // Handshake: greeting, authentication, then register with the gate
                if (handleResponse(exchange(Utils.hexToBytes("8a3b64f0")))) {
                    if (handleResponse(exchange(buildPacket(new Resource("", null), 2)))) {
                        // The registration names the target host with spaces and dashes removed,
                        // plus ";;" and device info in direct mode, and goes out with prefix 4; it
                        // is accepted when the reply has no body or a type-6 body.
                        info = Utils.replaceAll(Utils.replaceAll(this.app.host, " ", ""), "-", "");
                        if (directMode)  info = info + ";;" + this.app.getDeviceInfo(true);
                        if (handleResponse(exchange(buildPacket(new Resource(info, null), 4)))) {
                            accepted = expectedLength == 0 || lastPacketType == 6;
                        }
                    }
                }

                if (!accepted) {
                    if (this == main.connection)  main.postMessage(2, getStatusMessage());
                    closeStreams();
                    return;
                }
            }

            // The target handshake reuses an already open socket because exchange only connects
            // when connection is null; stage, greeting length, status and firstRequest are reset
            // so it starts again from the greeting.
            toComputer = true;
            stage = 0;
            expectedLength = 16;
            status = 0;
            firstRequest = true;

            host = app.host;
            login = app.username;
            passwordHash = app.passwordHash;
            longPoll = false;

            if (handleResponse(exchange(Utils.hexToBytes("8a3b64f0")))) {
                if (handleResponse(exchange(buildPacket(new Resource("", null), 2)))) {

                    // The first queued request reports device info, using the long-poll flag
                    // learned at login.
                    enqueue("i " + this.app.getDeviceInfo(longPoll));

                    while (ok && !stopped) {
                        int i;
                        // Idle wait of up to 10 sleeps of pollDelay ms while nothing is queued, no
                        // type is pending and pollDelay is non-zero; with pollDelay 100 an empty
                        // poll goes out after about one second. With fastPoll, passing pollTimeout
                        // since lastActivity sets type 1 and ends the wait.
                        for (i = 0, info = ""; i < 10 && (request = queue(null, false, null)) == null && messageType == 0 && pollDelay != 0; i += 1) {
                            if (fastPoll && lastActivity + pollTimeout < System.currentTimeMillis())  messageType = 1;
                            else {
                                Thread.sleep(pollDelay);
                            }
                        }

                        // Type 1 is kept only while pollDelay is non-zero, and a type carried over
                        // from the previous round overrides both.
                        if (fastPoll && request != null && pollTimeout != 0)  messageType = 1;
                        if (messageType == 1 && pollDelay == 0)  messageType = 0;

                        if (nextType != 0) {
                            messageType = nextType;
                            nextType = 0;
                        }

                        if (messageType != 0 || pollDelay == 0)  lastActivity = System.currentTimeMillis();
                        // A null request sends an empty poll packet; the loop goes on while this
                        // reply leaves ok true.
                        handleResponse(exchange(buildPacket(request, 2)));
                        // After a request starting with M or K, the next packet is sent as type 1
                        // and the idle sleep drops to 50 ms.
                        if (request != null && request.name != null && request.name.length() > 1 && (request.name.charAt(0) == 'M' || request.name.charAt(0) == 'K') && pollDelay != 0) {
                            nextType = 1;
                            pollDelay = 50;
                        }
                    }
                }
            }

            // Reaching here without a stop means the session failed, so its status text is posted
            // and main.connection cleared.
            if (!stopped && this == main.connection) {
                main.postMessage(2, getStatusMessage());
                main.connection = null;
            }
        } catch (Exception e) {
            lastError = e.getMessage();
            // Unexpected exceptions post a generic error, prefixed with login@host for relayed
            // sessions.
            if (this == main.connection && app.username != null) {
                if (!proxyMode && !directMode) {
                    main.postMessage(2, connectionPrefix + errorWord + " catch");
                } else {
                    main.postMessage(2, login + '@' + host + "\n" + connectionPrefix + errorWord + " catch");
                }
            }
            Utils.reportError("nr", this, e);
        }
        closeStreams();
    }

    /**
     * Reads settings and chooses the mode before starting the worker; with no username set only
     * the thread is started.
     */
    public Connection() {
        app = main.getInstance();

        if (app.username != null) {
            useEncryption = false;
            // Encryption is on when the keyEncPic setting is 0.
            if (app.settings.getInt(main.keyEncPic) == 0) useEncryption = true;
            pollTimeout = app.settings.getInt(main.keyIntervalRefresh);
            if (pollTimeout == 0)  pollTimeout = 1000000000;
            pendingRequests = new Vector();

            cipher = new Cipher();
            checksumState = new Checksum();

            serverAddress = app.settings.get(main.keyGate);
            // A gate setting with a host that has no dot selects direct mode through the gate;
            // otherwise a non-empty proxy username selects proxy mode.
            if (serverAddress.length() > 0 && app.host.indexOf(".") == -1)  main.onlineServer = true;
            // A proxy address replaces the gate address, and an address without a port gets 6101.
            if (app.proxyAddress.length() > 0)  serverAddress = app.proxyAddress;
            if (serverAddress.length() > 0 && serverAddress.indexOf(":") == -1)  serverAddress = serverAddress + ":" + defaultGatePort;
            if (!main.onlineServer) {
                if (app.proxyUsername != null) {
                    if (app.proxyUsername.length() > 0)  proxyMode = true;
                }
            } else {
                directMode = true;
            }

            // Outside direct mode a host without ':' gets ':6100'; a proxy address without a port
            // gets 6101 in direct mode and 6100 otherwise.
            if (app.host.indexOf(":") == -1 && !directMode)  app.host = app.host + ":" + defaultHostPort;
            if (app.proxyAddress.length() > 0 && app.proxyAddress.indexOf(":") == -1) {
                app.proxyAddress = app.proxyAddress + ':';
                if (directMode)  app.proxyAddress = app.proxyAddress + defaultGatePort;
                else app.proxyAddress = app.proxyAddress + defaultHostPort;
            }
        }

        // The thread starts last so run sees every field set.
        worker = new Thread(this);
        worker.start();
    }
}
