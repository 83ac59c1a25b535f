/*
 * Exchanges XML-framed commands with a server over one channel chosen at construction: plain HTTP,
 * HTTPS, or a raw socket. Each public request method builds a Command, serializes it with buildXml
 * (optionally swapping the Command element for a cipher-encrypted EncryptedCommand), sends it
 * through sendAndReceive, and reads back a reply that readResponse frames at CRLF CRLF.
 * parseResponse decrypts and parses that reply, then parseCommand and its helpers fill a Command.
 * checkResponse must see the Connect reply first, because it stores the connectionId that every
 * later request carries and the public key the cipher needs. The connectionId, connected flag,
 * cipher and banner state id are shared by all methods.
 */
package app.comm;

import android.os.Build;
import android.util.Xml;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ux.RecentHistoryDialog;

import banner.Banner;
import common.ExportResult;
import logging.Logger;
import crypto.CommandCipher;
import app.model.RelatedCamera;
import app.comm.Command.CommandItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serverconnection
 */
public class ServerConnection {
	/**
	 * Log tag used by every log call in this class.
	 */
	private final String tag = ServerConnection.class.getSimpleName();

	/**
	 * Marks the end of one reply on the stream; readResponse cuts the buffered text at its first
	 * occurrence.
	 */
	public static final char[] HEADER_TERMINATOR = { '\r', '\n', '\r', '\n' };

	/**
	 * Passed as maxCount to sendAndReceive, which is how many extra reads it makes while waiting
	 * for a reply of type Response.
	 */
	private final int retryCount = 5;
	private final int version = 71;

	private final String connectCommand = "Connect";
	private final String disconnectCommand = "Disconnect";
	private final String thumbnailCommand = "GetThumbnail";
	private final String gisMapLocationsCommand = "GetGisMapLocations";
	private final String gisMapCamerasCommand = "GetGisMapCameras";
	private final String osmServerAddressesCommand = "GetOSMServerAddresses";
	private final String liveMessageCommand = "LiveMessage";
	private final String sequencesCommand = "GetSequences";
	private final String alarmListCommand = "GetAlarmList";
	private final String bannersCommand = "GetBanners";
	private final String changesStateIdCommand = "GetChangesStateId";
	private final String footageStreamCommand = "RequestFootageStream";
	private final String registerNotificationsCommand = "RegisterForNotifications";

	/**
	 * Shared parser for replies; it stays null if its creation fails in the constructor.
	 */
	private DocumentBuilderFactory documentBuilderFactory = null;
	private DocumentBuilder documentBuilder = null;

	private MainApplication app;
	/**
	 * Set by checkResponse from a Connect reply and cleared by disconnect; buildXml writes it into
	 * every request whenever it is non-null.
	 */
	private String connectionId = null;
	private boolean connected = false;
	/**
	 * Shared by buildXml, parseResponse and registerDevice for encryption and decryption;
	 * checkResponse gives it the server's public key.
	 */
	private CommandCipher cipher = null;
	private boolean usageDataDisabled = false;
	/**
	 * Last banner state id from getBanners or refreshBanners; resetBanners clears it.
	 */
	private String bannerChangesStateId = null;
	private String changePasswordPath;

	/**
	 * Stays null when no server URL was given or when creating it fails, and sendAndReceive then
	 * returns null for every request.
	 */
	private Connection connection;
	private PollingThread pollingThread = null;

	/**
	 * Construct new ServerConnection
	 */
	public ServerConnection(MainApplication application, URL serverUrl,
			ServerInfo serverInfo, String path, CommandCipher cipher) {
		this.app = application;
		// External entities and DTDs are answered by the resolver below rather than loaded by
		// their system id.
		this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		} catch (ParserConfigurationException e1) {
			// Parsing then fails in parseResponse, because documentBuilder stays null.
			Logger.error(tag, "Exception while creating docbuilder!", e1);
		}
		if (cipher == null) {
			// A new CommandCipher is made only when the caller supplies none.
			this.cipher = new CommandCipher(2048);
		} else {
			this.cipher = cipher;
		}
		if (serverUrl != null) {
			try {
				// With streaming enabled the URL's protocol selects plain or secure HTTP, and only
				// these carry the path; otherwise a socket to host and port is used. URL.getPort
				// gives -1 when the URL names no port.
				if (app.isStreamingEnabled()) {
					if (!serverUrl.getProtocol().equalsIgnoreCase("https")) {
						connection = new HttpConnection(serverUrl.getHost(),
								serverUrl.getPort(), path, 0);
					} else {
						connection = new SecureHttpConnection(serverUrl.getHost(),
								serverUrl.getPort(), path, 0);
					}
				} else {
					connection = new SocketConnection(serverUrl.getHost(),
							serverUrl.getPort());
				}
			} catch (Exception e) {
				// The failure is only logged, so connection stays null.
				Logger.error(tag, "Error creating connection!\n" + e.getMessage());
			}
		}
	}

	/**
	 * Plain, unencrypted request body; most request methods use this.
	 */
	private String buildRequestXml(final Command c) {
		return buildXml(c, false);
	}

	/**
	 * Writes Communication, then ConnectionId when known, then the Command with Type, Name and
	 * Param elements that hold each input param as Name and Value attributes. Serializer failures
	 * are rethrown unchecked.
	 */
	private String buildXml(final Command cmd, final boolean encrypt) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "Communication");

			if (connectionId != null) {
				xmlSerializer.startTag("", "ConnectionId");
				xmlSerializer.text(connectionId);
				xmlSerializer.endTag("", "ConnectionId");
			}

			// Flushing pushes pending serializer output into the writer, so the buffer length
			// marks exactly where the Command element will begin.
			xmlSerializer.flush();
			final int iStart = writer.getBuffer().length();

			xmlSerializer.startTag("", "Command");
			if (cmd.getType() != null) {
				xmlSerializer.startTag("", "Type");
				xmlSerializer.text(cmd.getType());
				xmlSerializer.endTag("", "Type");
			}
			if (cmd.getName() != null) {
				xmlSerializer.startTag("", "Name");
				xmlSerializer.text(cmd.getName());
				xmlSerializer.endTag("", "Name");
			}

			if (cmd.getInputParams() != null) {
				xmlSerializer.startTag("", "InputParams");
				for (Map.Entry<String, String> entry : cmd.getInputParams()
						.entrySet()) {
					xmlSerializer.startTag("", "Param");
					xmlSerializer.attribute("", "Name", entry.getKey());
					xmlSerializer.attribute("", "Value", entry.getValue());
					xmlSerializer.endTag("", "Param");
				}
				xmlSerializer.endTag("", "InputParams");
			}

			xmlSerializer.endTag("", "Command");
			// Flushed again so iEnd is the exact end of the Command element in the buffer.
			xmlSerializer.flush();
			final int iEnd = writer.getBuffer().length();

			// The plain Command element is replaced by its encrypted form
			if (encrypt == true) {
				// The plain Command text between the two offsets is what gets encrypted.
				final String cmdXml = writer.getBuffer().substring(iStart,
						iEnd);
				xmlSerializer.startTag("", "EncryptedCommand");
				Logger.debug("DHKeyPair", cmd.toString());
				final String encryptedCmd = cipher.encrypt(cmdXml);
				xmlSerializer.text(encryptedCmd);
				xmlSerializer.endTag("", "EncryptedCommand");
			}

			xmlSerializer.endTag("", "Communication");
			xmlSerializer.endDocument();

			if (encrypt == true) {
				// The encrypted element was appended after iEnd, so deleting [iStart, iEnd) leaves
				// ConnectionId followed directly by EncryptedCommand. For example, offsets 60 and
				// 140 remove 80 characters of plain Command.
				writer.getBuffer().delete(iStart, iEnd);
			}

			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Scans the bytes for the four terminator bytes and returns the start index of the first match
	 * it finds, or -1.
	 */
	private int indexOfHeaderEnd(final byte[] b) {
		for (int i = 0; i < b.length - HEADER_TERMINATOR.length; i++) {
			if ((b[i + 0] == HEADER_TERMINATOR[0])
					&& (b[i + 1] == HEADER_TERMINATOR[1])
					&& (b[i + 2] == HEADER_TERMINATOR[2])
					&& (b[i + 3] == HEADER_TERMINATOR[3])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Copies the banner's display fields from an item's named properties; missing properties pass
	 * through as whatever getProperty returns for them.
	 */
	private Banner toBannerInfo(final RelatedCamera e) {
		if (e == null)
			return null;

		Banner b = new Banner();
		b.setEntry(e.getProperty("Entry"));
		b.setForegroundColour(e.getProperty("FGColour"));
		b.setBackgroundColour(e.getProperty("BGColour"));
		b.setMessageTime(e.getProperty("MessageTime"));
		b.setTextSize(e.getProperty("TextSize"));
		b.setTextStyle(e.getProperty("TextStyle"));
		b.setImage(e.getProperty("image"));
		b.setSpeed(e.getProperty("speed"));
		b.setRefreshRate(e.getProperty("RefreshRate"));
		return b;
	}

	/**
	 * Reads the first Command element in the document; there must be at least one. Child elements
	 * without any child node, such as empty elements, are skipped entirely, including empty
	 * InputParams or OutputParams.
	 */
	private Command parseCommand(Document doc) {
		NodeList tempNodeList = doc.getElementsByTagName("Command");
		NodeList nodeList = tempNodeList.item(0).getChildNodes();
		Command command = new Command();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Node child = node.getFirstChild();
				if (child != null) {
					if ("Type".equals(node.getNodeName())) {
						command.setType(child.getNodeValue());
					} else if ("Name".equals(node.getNodeName())) {
						command.setName(child.getNodeValue());
					} else if ("Result".equals(node.getNodeName())) {
						command.setResult(child.getNodeValue());
					} else if ("ErrorString".equals(node.getNodeName())) {
						command.setErrorString(child.getNodeValue());
					} else if ("ErrorCode".equals(node.getNodeName())) {
						// An ErrorCode that is not a valid integer is stored as 9999.
						int errorCode = 9999;
						try {
							errorCode = Integer.parseInt(child.getNodeValue());
						} catch (Exception e) {
							errorCode = 9999;
						}
						command.setErrorCode(errorCode);
					} else if ("InputParams".equals(node.getNodeName())) {
						NodeList innerNodes = node.getChildNodes();
						for (int inner = 0; inner < innerNodes.getLength(); inner++) {
							Node innerNode = innerNodes.item(inner);
							if (innerNode.getNodeType() == Node.ELEMENT_NODE) {
								if ("Param".equals(innerNode.getNodeName())) {
									NamedNodeMap attrs = innerNode.getAttributes();
									Node nameNode = attrs.getNamedItem("Name");
									Node valueNode = attrs.getNamedItem("Value");
									// A Param is kept only when it has both Name and Value
									// attributes; others are dropped without a log.
									if (nameNode != null && valueNode != null) {
										String name = nameNode.getNodeValue();
										String value = valueNode.getNodeValue();
										command.addInputParam(name, value);
									}
								}
							}
						}
					} else if ("OutputParams".equals(node.getNodeName())) {
						NodeList innerNodes = node.getChildNodes();
						for (int inner = 0; inner < innerNodes.getLength(); inner++) {
							Node innerNode = innerNodes.item(inner);
							if (innerNode.getNodeType() == Node.ELEMENT_NODE) {
								if ("Param".equals(innerNode.getNodeName())) {
									NamedNodeMap attrs = innerNode.getAttributes();
									Node nameNode = attrs.getNamedItem("Name");
									Node valueNode = attrs.getNamedItem("Value");
									if (nameNode != null && valueNode != null) {
										String name = nameNode.getNodeValue();
										String value = valueNode.getNodeValue();
										command.addOutputParam(name, value);
									}
								}
							}
						}
					} else if ("SubItems".equals(node.getNodeName())) {
						NodeList innerNodes = node.getChildNodes();
						for (int inner = 0; inner < innerNodes.getLength(); inner++) {
							Node innerNode = innerNodes.item(inner);
							if (innerNode.getNodeType() == Node.ELEMENT_NODE) {
								if ("Item".equals(innerNode.getNodeName())) {
									NamedNodeMap attrs = innerNode.getAttributes();
									Node nameNode = attrs.getNamedItem("Name");
									Node typeNode = attrs.getNamedItem("Type");
									Node idNode = attrs.getNamedItem("Id");
									Node subsCountNode = attrs.getNamedItem("SubsCount");
									Node srcWidthNode = attrs.getNamedItem("SrcWidth");
									Node srcHeightNode = attrs.getNamedItem("SrcHeight");
									// Items need Name, Type and Id. SubsCount is optional and
									// stays null, and the source size is set only when both width
									// and height are present.
									if (nameNode != null && typeNode != null && idNode != null) {
										final String name = nameNode.getNodeValue();
										final String type = typeNode.getNodeValue();
										final String id = idNode.getNodeValue();
										final String areasCount = subsCountNode == null ? null
												: subsCountNode.getNodeValue();
										final Command.SubItem subItem = new Command.SubItem(id, name, type,
												areasCount);
										command.addSubItem(subItem);
										if (srcWidthNode != null && srcHeightNode != null) {
											subItem.setSourceSize(srcWidthNode.getNodeValue(),
													srcHeightNode.getNodeValue());
										}
									}
								}
							}
						}
					} else if ("OEHeaderGroup".equals(node.getNodeName())) {
						command = parseOEGroups(command, node);
					} else if ("Exports".equals(node.getNodeName())) {
						// The same Exports element is read twice: once into pending export tasks
						// and once into items.
						command = addExports(node, command);
						command = addExportTasks(node, command);
					} else if ("Thumbnail".equals(node.getNodeName())) {
						command.setData(child.getNodeValue());
					} else if ("Sequences".equals(node.getNodeName())) {
						NodeList innerNodes = node.getChildNodes();
						for (int inner = 0; inner < innerNodes.getLength(); inner++) {
							Node innerNode = innerNodes.item(inner);
							if (innerNode.getNodeType() == Node.ELEMENT_NODE) {
								if ("Sequence".equals(innerNode.getNodeName())) {
									NamedNodeMap attrs = innerNode.getAttributes();
									Node tempStartTime = attrs.getNamedItem("StartTime");
									Node tempEndTime = attrs.getNamedItem("EndTime");
									if (tempStartTime != null && tempEndTime != null) {
										// Sequence times are parsed as longs; a value that is not
										// a number throws NumberFormatException out of this
										// method.
										long start = Long
												.valueOf(tempStartTime.getNodeValue());
										long end = Long.valueOf(tempEndTime.getNodeValue());
										command.addHistoryEntry(new RecentHistoryDialog.RecordingRange(
												start, end));
									}
								}
							}
						}
					} else if ("Items".equals(node.getNodeName())) {
						command = addItems(command, node);
					}
				}
			} else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				if ("SequenceId".equals(node.getNodeName())) {
					command.setSeq(Integer.parseInt(node.getFirstChild()
							.getNodeValue()));
				}
			}
		}
		return command;
	}

	/**
	 * Returns null when the reply is null, cannot be parsed, or its encrypted part cannot be
	 * decrypted and reparsed; otherwise it returns the parsed Command.
	 */
	private Command parseResponse(String resp) {
		Document doc = null;
		if (resp == null)
			return null;
		try {
			// Text after the last '>' is cut off before parsing; for example
			// "...</Communication>xx" loses the trailing "xx".
			int index = resp.lastIndexOf('>');
			String correctXml = (index >= 0 && index + 1 < resp.length()) ? resp.substring(0, index + 1)
					: resp;

			InputSource inps = new InputSource();
			StringReader sr = new StringReader(correctXml);
			inps.setCharacterStream(sr);
			doc = documentBuilder.parse(inps);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (doc == null)
			return null;

		final NodeList cmds = doc.getElementsByTagName("Communication");
		if (cmds == null)
			return null;

		// An encrypted command is decrypted and put in place of the EncryptedCommand element
		final NodeList encCmds = doc.getElementsByTagName("EncryptedCommand");
		if (encCmds != null && encCmds.getLength() > 0) {
			Node encCmd = encCmds.item(0);
			String encCmdString = encCmd.getTextContent();
			// The same cipher that encrypts requests decrypts the reply's command text.
			String decCmdString = cipher.decrypt(encCmdString);

			final Node cmdNode = cmds.item(0);
			try {
				Document decDoc = parseXml(decCmdString);
				Node command = decDoc.getElementsByTagName("Command").item(0);
				// The decrypted Command must be the root of its own document, since removeChild on
				// a Document only accepts a direct child; otherwise the exception path returns
				// null.
				command = decDoc.removeChild(command);
				// The node must be adopted into the reply document before it can replace the
				// EncryptedCommand under Communication.
				doc.adoptNode(command);
				cmdNode.replaceChild(command, encCmd);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		// After the swap, parseCommand reads encrypted and plain replies the same way.
		return parseCommand(doc);
	}

	/**
	 * Any failure, including a null node or text such as "abc", yields the fallback instead of an
	 * exception.
	 */
	private static long parseLongOr(final Node node, final long fallback) {
		try {
			return Long.parseLong(node.getNodeValue());
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Turns each Export element into a pending ExportSubItem. Missing or non-numeric times, state
	 * and size become -1.
	 */
	private Command addExports(Node bodyNode, Command cmd) {
		final NodeList items = bodyNode.getChildNodes();

		for (int iItem = 0; iItem < items.getLength(); iItem++) {
			final Node itemNode = items.item(iItem);

			if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
				if ("Export".equals(itemNode.getNodeName())) {

					final NamedNodeMap attrs = itemNode.getAttributes();

					final Node idNode = attrs.getNamedItem("ExportId");
					final Node nameNode = attrs.getNamedItem("Name");
					final Node camIdNode = attrs.getNamedItem("CameraId");
					final Node camNameNode = attrs.getNamedItem("CameraName");
					final Node typeNode = attrs.getNamedItem("Type");
					final Node createdByNode = attrs.getNamedItem("User");
					final Node thumbnailNode = attrs.getNamedItem("ThumbLink");
					final Node linkNode = attrs.getNamedItem("Link");
					final Node startTimeNode = attrs.getNamedItem("StartTime");
					final Node endTimeNode = attrs.getNamedItem("EndTime");
					final Node queuedTimeNode = attrs.getNamedItem("QueuedTime");
					final Node completedTimeNode = attrs.getNamedItem("CompletedTime");
					final Node stateNode = attrs.getNamedItem("State");
					final Node sizeNode = attrs.getNamedItem("Size");

					long endTime = -1;
					try {
						// A missing EndTime makes the null node throw, which is caught here, so
						// endTime becomes -1.
						endTime = Long.parseLong(endTimeNode.getNodeValue());
					} catch (Exception e) {
						endTime = -1;
					}

					int state = -1;
					long startTime = -1;
					long completedTime = -1;
					long queuedTime = -1;
					long size = -1;
					state = (int) parseLongOr(stateNode, -1);
					startTime = parseLongOr(startTimeNode, -1);
					queuedTime = parseLongOr(queuedTimeNode, -1);
					completedTime = parseLongOr(completedTimeNode, -1);
					size = parseLongOr(sizeNode, -1);

					// A Size that is present but not numeric also skips the export, because
					// parseLongOr turned it into -1.
					if (idNode == null || nameNode == null || camIdNode == null
							|| camNameNode == null || typeNode == null || size == -1) {
						// We need at least the above information to proceed
						// with the export
						continue;
					}

					Logger.debug(tag, "Adding Export '" + nameNode.getNodeValue() + "'.");

					cmd.addPendingTask(cmd.new ExportSubItem(idNode.getNodeValue(),
							nameNode.getNodeValue(), camIdNode.getNodeValue(),
							camNameNode.getNodeValue(), typeNode.getNodeValue(),
							startTime, endTime, queuedTime, completedTime, size,
							createdByNode == null ? null : createdByNode.getNodeValue(),
							thumbnailNode == null ? null : thumbnailNode.getNodeValue(),
							state, linkNode == null ? null : linkNode.getNodeValue()));
				}
			}
		}
		return cmd;
	}

	/**
	 * Turns each Export element into a RelatedCamera item that has the export's camera as its one
	 * child. Size only has to be present here, not numeric, unlike in addExports.
	 */
	private Command addExportTasks(Node bodyNode, Command cmd) {
		final NodeList items = bodyNode.getChildNodes();

		for (int iItem = 0; iItem < items.getLength(); iItem++) {
			final Node itemNode = items.item(iItem);

			if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
				if ("Export".equals(itemNode.getNodeName())) {

					final NamedNodeMap attrs = itemNode.getAttributes();
					final Node idNode = attrs.getNamedItem("ExportId");
					final Node nameNode = attrs.getNamedItem("Name");
					final Node camIdNode = attrs.getNamedItem("CameraId");
					final Node camNameNode = attrs.getNamedItem("CameraName");
					final Node typeNode = attrs.getNamedItem("Type");
					final Node createdByNode = attrs.getNamedItem("User");
					final Node thumbnailNode = attrs.getNamedItem("ThumbLink");
					final Node linkNode = attrs.getNamedItem("Link");
					final Node startTimeNode = attrs.getNamedItem("StartTime");
					final Node endTimeNode = attrs.getNamedItem("EndTime");
					final Node queuedTimeNode = attrs.getNamedItem("QueuedTime");
					final Node completedTimeNode = attrs.getNamedItem("CompletedTime");
					final Node stateNode = attrs.getNamedItem("State");
					final Node sizeNode = attrs.getNamedItem("Size");

					if (idNode == null || nameNode == null || camIdNode == null
							|| camNameNode == null || typeNode == null || sizeNode == null) {
						// We need at least the above information to proceed
						// with the export
						continue;
					}

					// Id and CameraId are read as UUIDs; a value that is not a UUID throws
					// IllegalArgumentException out of this method.
					final RelatedCamera rc = new RelatedCamera(itemNode.getNodeName(),
							nameNode.getNodeValue(), null,
							UUID.fromString(idNode.getNodeValue()));
					if (createdByNode != null)
						rc.addProperty("CreatedBy", createdByNode.getNodeValue());
					// Every item parsed here is marked "Old". The State value is stored under both
					// Status and StatusProgress.
					rc.addProperty("State", "Old");
					if (stateNode != null) {
						rc.addProperty("Status", stateNode.getNodeValue());
						rc.addProperty("StatusProgress", stateNode.getNodeValue());
					}
					if (queuedTimeNode != null)
						rc.addProperty("CreatedAt", queuedTimeNode.getNodeValue());
					if (completedTimeNode != null)
						rc.addProperty("ModifiedAt", completedTimeNode.getNodeValue());
					rc.addProperty("StartTime", startTimeNode.getNodeValue());
					// When EndTime is missing, the export's end is recorded as its start time.
					rc.addProperty("EndTime", endTimeNode != null ? endTimeNode.getNodeValue()
							: startTimeNode.getNodeValue());
					rc.addProperty("Size", sizeNode.getNodeValue());
					rc.addProperty("Type", typeNode.getNodeValue());
					rc.addChild(new RelatedCamera("Camera", camNameNode.getNodeValue(), "",
							UUID.fromString(camIdNode.getNodeValue())));
					cmd.addItem(rc);
				}
			}
		}
		return cmd;
	}

	/**
	 * Builds a RelatedCamera from an Item element and recurses into nested Items, so the result
	 * mirrors the XML tree. Any node other than an Item element, such as whitespace text, returns
	 * null.
	 */
	private RelatedCamera parseItem(Node itemNode) {
		if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
			if ("Item".equals(itemNode.getNodeName())) {
				final NamedNodeMap attrs = itemNode.getAttributes();
				final Node idNode = attrs.getNamedItem("Id");
				final Node typeNode = attrs.getNamedItem("Type");
				final Node nameNode = attrs.getNamedItem("Name");
				final Node folderNode = attrs.getNamedItem("Folder");

				final String name = nameNode == null ? null : nameNode.getNodeValue();
				final String type = typeNode == null ? null : typeNode.getNodeValue();
				final String folder = folderNode == null ? null : folderNode.getNodeValue();
				UUID id = null;
				try {
					// A missing or malformed Id leaves the id null instead of failing the whole
					// item.
					if (idNode != null)
						id = UUID.fromString(idNode.getNodeValue());
				} catch (Exception e) {
				}
				final RelatedCamera item = new RelatedCamera(type, name, folder, id);

				final NodeList childNodes = itemNode.getChildNodes();

				for (int i = 0; i < childNodes.getLength(); i++) {
					Node node = childNodes.item(i);
					if (node != null) {
						if ("Properties".equals(node.getNodeName())) {
							NamedNodeMap propertyMap = node.getAttributes();
							if (propertyMap != null) {
								for (int j = 0; j < propertyMap.getLength(); j++) {
									Node n = propertyMap.item(j);
									if (n != null) {
										// Every attribute of a Properties element becomes one
										// property, keyed by the attribute's name.
										item.addProperty(n.getNodeName(), n.getNodeValue());
									}
								}
							}
						} else if ("Items".equals(node.getNodeName())) {
							NodeList nl = node.getChildNodes();
							if (nl != null && nl.getLength() > 0) {
								for (int j = 0; j < nl.getLength(); j++) {
									Node n = nl.item(j);
									RelatedCamera ri = parseItem(n);
									if (ri != null) {
										item.addChild(ri);
									}
								}
							}
						}
					}
				}

				return item;
			}
		}
		return null;
	}

	/**
	 * Adds one item per Item child; parseItem's null results for other nodes are skipped.
	 */
	private Command addItems(final Command cmd, final Node bodyNode) {
		final NodeList items = bodyNode.getChildNodes();
		if (items == null)
			return cmd;
		for (int iItem = 0; iItem < items.getLength(); iItem++) {
			final RelatedCamera rc = parseItem(items.item(iItem));
			if (rc != null) {
				cmd.addItem(rc);
			}
		}
		return cmd;
	}

	/**
	 * Returns null unless ObjectId, Name and CameraId are all present, so callers drop incomplete
	 * entries.
	 */
	private CommandItem parseOEItem(final Node child, final Command command) {
		final NamedNodeMap attrs = child.getAttributes();
		final Node o = attrs.getNamedItem("ObjectId");
		final Node n = attrs.getNamedItem("Name");
		final Node i = attrs.getNamedItem("CameraId");
		if (o == null || n == null || i == null)
			return null;
		return command.new CommandItem(o.getNodeValue(), n.getNodeValue(), i.getNodeValue());
	}

	/**
	 * Parse OE groups
	 */
	private Command parseOEGroups(final Command command, final Node node) {
		NamedNodeMap attrs = node.getAttributes();

		final Node nameAttr = attrs.getNamedItem("Name");
		final Node subsCountAttr = attrs.getNamedItem("SubsCount");
		// The group's Name attribute decides where items go: "Outputs" adds them as output items,
		// and any other name adds them as event items. A group without a Name attribute throws
		// here.
		final boolean isOutputs = "Outputs".equals(nameAttr.getNodeValue());

		final NodeList children = node.getChildNodes();
		final List<CommandItem> parsedSubItems = new ArrayList<>();
		// Index 0 of the list of items outside any group is a placeholder header with no name or
		// camera.
		parsedSubItems.add(0, command.new CommandItem(0, null, "", ""));

		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);
			if ("OEGroup".equals(child.getNodeName())) {
				final List<CommandItem> parsedGroupItems = new ArrayList<>();
				NamedNodeMap a = child.getAttributes();
				final Node gn = a.getNamedItem("Name");
				final Node gi = a.getNamedItem("CameraId");
				// Each group's list starts with a header item holding the group's Name and
				// CameraId; both attributes must exist.
				parsedGroupItems.add(0, command.new CommandItem(0, null, gn.getNodeValue(),
						gi.getNodeValue()));
				NodeList cc = child.getChildNodes();
				for (int ii = 0; ii < cc.getLength(); ii++) {
					Node n = cc.item(ii);
					if ("OEItem".equals(n.getNodeName())) {
						CommandItem itm = parseOEItem(n, command);
						if (itm != null) {
							parsedGroupItems.add(itm);
						}
					}
				}
				// Each group's list is added right away, even when it holds only its header.
				if (isOutputs) {
					command.addOutputItems(parsedGroupItems);
				} else {
					command.addEventItems(parsedGroupItems);
				}
			} else if ("OEItem".equals(child.getNodeName())) {
				final CommandItem itm = parseOEItem(child, command);
				if (itm != null) {
					parsedSubItems.add(itm);
				}
			} else {
				// Any other child node is logged and skipped.
				Logger.warn(tag, "Received unknown type of OE item.");
			}
		}

		// Loose items are added only when there is at least one real item besides the placeholder
		// header.
		if (parsedSubItems.size() > 1) {
			if (isOutputs) {
				command.addOutputItems(parsedSubItems);
			} else {
				command.addEventItems(parsedSubItems);
			}
		}
		return command;
	}

	// Reads until the first CRLF CRLF; returns null when the stream ends without data
	private String readResponse(InputStream stream) {
		if (stream == null)
			return null;
		// Chunks are decoded with the platform's default charset as they arrive, and the
		// terminator is searched for in the text built so far.
		StringBuffer sb = new StringBuffer();
		byte[] b = new byte[1000];
		int count = -1;
		int index = -1;
		boolean headerFound = false;
		try {
			while (!headerFound) {
				count = stream.read(b);
				if (count == -1) {
					return sb.length() > 0 ? sb.toString() : null;
				}
				sb.append(new String(b, 0, count));
				index = sb.indexOf(new String(HEADER_TERMINATOR));
				if (index != -1) {
					headerFound = true;
					// Everything from the terminator onward is dropped, including any further
					// bytes from the same read.
					sb.setLength(index);
				}
			}
		} catch (IOException ioe) {
			// After an I/O error the text gathered so far is returned, which may be an empty
			// string rather than null.
			Logger.debug(tag, "Exception while consuming response from inputstrem!",
					ioe);
		}

		return sb.toString();
	}

	/**
	 * Passes address and videoId to the channel's addHeader; does nothing when there is no
	 * channel.
	 */
	public void sendLiveMessage(String address, String videoId) {
		if (connection != null) {
			connection.addHeader(address, videoId);
		}
	}

	/**
	 * Stops any running poller first, so at most one PollingThread exists.
	 */
	public void startPolling() {
		stopPolling();
		pollingThread = new PollingThread();
		pollingThread.start();
	}

	public void stopPolling() {
		if (pollingThread != null) {
			pollingThread.cancel();
			pollingThread.interrupt();
			pollingThread = null;
		}
	}

	private class PollingThread extends Thread {
		private boolean running = true;

		@Override
		public void run() {
	
		}

		private void cancel() {
		}
	}

	/**
	 * Send given command and wait for reply
	 */
	public synchronized Command sendAndReceive(final String cmd, int maxCount) {
		try {
			Command reply = null;
			if (connection == null || !connection.isAvailable()) {
				Logger.error(tag, "InputStream of the socket has been closed!");
				return null;
			}

			final int error = connection.sendString(cmd);
			if (0 != error) {
				return new Command(error);
			}

			final String replyString = readResponse(connection.getContentStream());
			reply = parseResponse(replyString);
			int count = 0;
			// Replies of another type are read past, up to maxCount extra reads. With maxCount 5:
			// if the third read is a Response, count ends at 2 and the reply is returned; if no
			// Response ever arrives, count ends at 6 and an Error reply is built below.
			while (reply != null && !"Response".equals(reply.getType())
					&& count++ < maxCount) {
				reply = parseResponse(readResponse(connection.getContentStream()));
			}
			if (null != reply) {
				// A parsed reply marks the channel as keep-alive.
				connection.setKeepAlive(true);
			}
			// For plain HTTP the connection is closed after every exchange; close failures are
			// ignored.
			if (connection instanceof HttpConnection) {
				try {
					connection.closeConnection();
				} catch (Exception e) {
				}
			}
			// A null reply from an unreadable response also passes this check and is returned as
			// null.
			if (count < maxCount) {
				return reply;
			}
			reply = new Command("Response", "Error", "Server has not responded in "
					+ maxCount + " times of retry!");
			return reply;
		} catch (SocketTimeoutException te) {
			return null;	
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		} catch (OutOfMemoryError ome) {
			return null;
		}
	}

	/**
	 * Only a Connect reply that is a Response changes state here, and only when id is null and the
	 * result is not "ErrorString"; field is not used. Every other reply is ignored apart from the
	 * warning for null.
	 */
	public void checkResponse(final Command cmd, final String id,
			final String field) {
		if (cmd == null) {
			Logger.warn(tag, "No message from communication channel!");
			return;
		}
		if (!"Response".equals(cmd.getType())) {
			return;
		}
		if (id != null) {
			return;
		}
		if ("ErrorString".equals(cmd.getResult())) {
			return;
		}
		if (connectCommand.equals(cmd.getName())) {
			if (cmd.getOutputParams().containsKey("ConnectionId")) {
				// From here on buildXml adds this id to every request, and isConnected reports
				// true.
				connectionId = cmd.getOutputParams().get("ConnectionId");
				connected = true;
			}

			final String key = cmd.getOutputParams().get("PublicKey");

			if (key != null) {
				cipher.setPublicKey(key);
			}

			final String collectUsageData = cmd.getOutputParams().get(
					"CollectUsageData");
			// Usage collection counts as disabled only when CollectUsageData is exactly "No"; a
			// missing value leaves it enabled.
			usageDataDisabled = collectUsageData != null ? (collectUsageData
					.equals("No") ? true : false) : false;

			changePasswordPath = cmd.getOutputParams().get(
					"ChangePasswordRelativePath");
		} 
	}

	/**
	 * Uses a new factory and builder on each call, apart from the shared documentBuilder, with the
	 * same entity resolver; parseResponse uses it for decrypted command text.
	 */
	public Document parseXml(String sInput) throws ParserConfigurationException,
			SAXException, IOException {
		InputSource inps = new InputSource();
		StringReader sr = new StringReader(sInput);
		inps.setCharacterStream(sr);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return builder.parse(inps);
	}

	/**
	 * Returns 0 on success and also when no reply arrived. Otherwise it returns the reply's error
	 * code, which can be 0 when only an error string was set.
	 */
	public int registerForPush(boolean enable, String pushUuid, String serverId) {
		// The message gets the prefix "UN" when enable is false.
		Logger.info(tag, String.format("%sRegister to OnS %s,%s.", enable?"":"UN", app.getPushUuid(), serverId));
		Command cmd = new Command("Request", registerNotificationsCommand);
		cmd.addInputParam("Cloud", "Google2");
		final String id = app.getPushUuid();
		cmd.addInputParam("DeviceId", id);

		if (pushUuid != null) {
			cmd.addInputParam("X", pushUuid);
		}

		if (serverId != null && !serverId.equals("")) {
			cmd.addInputParam("ServerId", serverId);
		}

		// Enabling sends Settings "3" and disabling sends "0".
		if (enable) {
			cmd.addInputParam("Settings", "3");
		} else {
			cmd.addInputParam("Settings", "0");
		}
		final Command received = sendAndReceive(buildRequestXml(cmd), retryCount);
		checkResponse(received, null, "register for push notifications(OnS)");
		if (null != received
				&& (received.getErrorCode() > 0 || received.getErrorString() != null)) {
			Logger.warn(tag, String.format(
					"Error sending registerForPush(OnS)! '%s'(%d)!",
					received.getErrorString(), received.getErrorCode()));
			Logger.warn(tag, received.toString());
			return received.getErrorCode();
		}
		return 0;
	}

	/**
	 * Register device
	 */
	public void registerDevice(boolean b, String token, int settings){
		Command cmd = new Command("Request", registerNotificationsCommand);
		cmd.addInputParam("DeviceId", app.getPushUuid());
		cmd.addInputParam("DeviceName", cipher.encrypt(String.format("%s_%s", Build.MODEL, Build.SERIAL)));
		cmd.addInputParam("Settings", Integer.toString(settings));
		final Command received = sendAndReceive(buildRequestXml(cmd), retryCount);
		checkResponse(received, null, "register for push notifications");
	}
	
	/**
	 * Returns null when no reply arrived, a map holding only ErrorCode when the result is "Error",
	 * and otherwise the reply's output params.
	 */
	public HashMap<String, String> requestFootageStream(final String filePath,
			final String fileSize, final String footageName) {
		Command cmd = new Command("Request", footageStreamCommand);
		cmd.addInputParam("FileName", filePath);
		cmd.addInputParam("FileSize", fileSize);
		if (footageName != null)
			cmd.addInputParam("FootageName", footageName);

		final Command received = sendAndReceive(buildRequestXml(cmd), retryCount);
		checkResponse(received, null, null);
		if (received == null)
			return null;
		if (received.getResult().equals("Error")) {
			HashMap<String, String> map = new HashMap<>();
			map.put("ErrorCode", String.valueOf(received.getErrorCode()));
			return map;
		}
		return received.getOutputParams();
	}

	/**
	 * Get banner list
	 */
	public List<Banner> getBanners() {
		Command cmd = new Command("Request", bannersCommand);

		String cmdString = buildXml(cmd, true);
		Command received = sendAndReceive(cmdString, retryCount);
		checkResponse(received, null, null);

		if (received != null) {
			bannerChangesStateId = received.getOutputParams().get(
					"BannerChangesStateId");
			List<RelatedCamera> elements = received.getItems();
			if (elements.size() > 0) {
				LinkedList<Banner> banners = new LinkedList<>();
				for (RelatedCamera e : elements) {
					Banner b = toBannerInfo(e);
					if (b != null) {
						banners.add(b);
					}
				}
				// Banners are returned in their own natural order.
				Collections.sort(banners);
				return banners;
			}
		}

		return null;
	}

	public String getChangePasswordPath() {
		return changePasswordPath;
	}

	/**
	 * Returns null on success, after appending the recording ranges to result and sorting it;
	 * result is never cleared first. With no reply it returns ExportResult(1); otherwise the error
	 * text looks like "Denied (5)." for error string "Denied" and code 5.
	 */
	public ExportResult getRecordings(final String cameraId,
			final long startTime, int count,
			final ArrayList<RecentHistoryDialog.RecordingRange> result) {
		final Command cmd = new Command("Request", sequencesCommand);
		cmd.addInputParam("CameraId", cameraId);
		// The connection id goes in both as a Param and in the ConnectionId element that buildXml
		// writes.
		cmd.addInputParam("ConnectionId", connectionId);
		cmd.addInputParam("SeqType", "RecordingWithTrigger");
		cmd.addInputParam("Time", String.valueOf(startTime));
		cmd.addInputParam("BeforeCount", String.valueOf(count));
		cmd.addInputParam("BeforeTime", String.valueOf(2522880000L));
		String cmdString = buildRequestXml(cmd);
		Logger.verbose(tag, "getRecordings: asking for " + count + " records before "
				+ new Date(startTime).toGMTString());
		final Command received = sendAndReceive(cmdString, retryCount);

		if (received != null) {
			if ("OK".equals(received.getResult())) {
				result.addAll(received.getHistory());
				Collections.sort(result);
			} else {
				Logger.debug(tag, "Getting recordings for camera '" + cameraId
						+ "' failed!\n" + received);
				return new ExportResult(received.getErrorCode(),
						received.getErrorString() + " ("
								+ received.getErrorCode() + ").");
			}
		} else {
			return new ExportResult(1);
		}

		return null;
	}

	public boolean isPolling() {
		// True only while a polling thread exists and has not finished.
		return pollingThread != null && pollingThread.isAlive();
	}

	public boolean isUsageDataDisabled() {
		return usageDataDisabled;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * The connection id the server gave this session in its Connect reply; null when not connected.
	 */
	public String getConnectionId() {
		return connectionId;
	}

	/**
	 * Sends a request command, as an EncryptedCommand when asked, and waits for its reply (null when
	 * none could be read).
	 */
	public Command sendCommand(final Command cmd, final boolean encrypt) {
		return sendAndReceive(buildXml(cmd, encrypt), retryCount);
	}

	/**
	 * HTTP headers of the last reply; empty when the channel is not HTTP or nothing arrived.
	 */
	public Map<String, String> getResponseHeaders() {
		if (connection instanceof HttpConnection) {
			return ((HttpConnection) connection).getResponseHeaders();
		}
		return new HashMap<>();
	}

	/**
	 * The change-password page's path relative to the server address, as the Connect reply gave
	 * it; MainApplication appends it to the server's address.
	 */
	public String getServerUrl() {
		return changePasswordPath;
	}

	/**
	 * True when the server asked that no usage data be collected.
	 */
	public boolean isActive() {
		return usageDataDisabled;
	}

	/**
	 * Asks the server for its current banner state id and keeps it.
	 */
	public void refreshBanners() {
		final Command cmd = new Command("Request", changesStateIdCommand);
		// The last known state id is sent when there is one; the id is updated only on an "OK"
		// reply.
		if (bannerChangesStateId != null) {
			cmd.addInputParam("BannerChangesStateId", bannerChangesStateId);
		}
		final Command received = sendAndReceive(buildRequestXml(cmd), retryCount);
		if (received != null && "OK".equals(received.getResult())) {
			bannerChangesStateId = received.getOutputParams().get("BannerChangesStateId");
		}
	}

	/**
	 * Forgets the banner state id, so that the next refresh starts from the server's current one.
	 */
	public void resetBanners() {
		bannerChangesStateId = null;
	}

	/**
	 * Ends the session on the server (Disconnect) and closes the channel.
	 */
	public void disconnect() {
		if (connected) {
			// Disconnect is sent only when a Connect reply was seen, and its reply is ignored.
			sendAndReceive(buildRequestXml(new Command("Request", disconnectCommand)), retryCount);
		}
		// Cleared so that later requests no longer carry the old id.
		connectionId = null;
		close();
	}

	/**
	 * Close communication channel
	 */
	public void close() {
		Logger.info(tag, "Closing communication...");
		if (connection != null) {
			// connected is reset only when a channel exists; polling stops before the channel is
			// closed, and close failures are ignored.
			connected = false;
			stopPolling();
			try {
				connection.closeConnection();
			} catch (Exception e) {
			}
		}
	}
}
