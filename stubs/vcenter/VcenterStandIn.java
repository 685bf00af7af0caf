/*
 * Answers vSphere SOAP requests at /sdk on the loopback address from a JSON file. `handle` parses
 * the envelope, counts each operation for `calls`, and demands a cookie issued by Login for
 * everything but RetrieveServiceContent and Login. It then dispatches to helpers that append XML
 * to one builder, which is wrapped in a response element named after the operation; a SoapFault or
 * any other exception becomes a 500 fault. `firstLogin`, set by the first Login, anchors event
 * times, and QueryEvents returns nothing before it.
 */
package vcenter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for a VMware vCenter server (not the real product): answers the vSphere SOAP calls at {@code /sdk}
 * that the VMware connector makes through yavijava (RetrieveServiceContent, Login, CurrentTime, Logout,
 * QueryEvents, RetrieveProperties, QueryPerfCounter, QueryPerf) from a JSON data file of hosts, datastores,
 * VMs, events, performance counters and sample series. Events happen {@code secondsAfterLogin} after the
 * first login; samples are taken every historical interval, cycling through each series.
 * Start: {@code java vcenter.VcenterStandIn <data.json> <port>}.
 */
public class VcenterStandIn {

	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
			+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";

	private final JsonObject data;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, Integer> calls = new ConcurrentHashMap<>();
	private volatile Instant firstLogin;
	private HttpServer server;

	public VcenterStandIn(Path dataFile) throws IOException {
		data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
	}

	public static void main(String[] args) throws Exception {
		new VcenterStandIn(Paths.get(args[0])).start(Integer.parseInt(args[1]));
	}

	/** Serves {@code http://127.0.0.1:<port>/sdk} (port 0: a free one); returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sdk", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** @return The port it serves. */
	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** @return How often the named SOAP operation was called. */
	public int calls(String operation) {
		return calls.getOrDefault(operation, 0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element envelope = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
					.getDocumentElement();
			Element request = children(children(envelope, "Body").get(0), null).get(0);
			String op = request.getLocalName();
			calls.merge(op, 1, Integer::sum);
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (!op.equals("RetrieveServiceContent") && !op.equals("Login") && (cookie == null || sessions.stream().noneMatch(cookie::contains))) {
				throw new SoapFault("NotAuthenticated", "The session is not authenticated.");
			}
			StringBuilder sb = new StringBuilder();
			switch (op) {
			case "RetrieveServiceContent":
				sb.append("<returnval><rootFolder type=\"Folder\">group-d1</rootFolder>")
						.append("<propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>")
						.append("<about><name>VMware vCenter Server</name><fullName>VMware vCenter Server 6.0.0 (stand-in)</fullName>")
						.append("<vendor>VMware, Inc.</vendor><version>6.0.0</version><build>0</build><osType>linux-x64</osType>")
						.append("<productLineId>vpx</productLineId><apiType>VirtualCenter</apiType><apiVersion>6.0</apiVersion></about>")
						.append("<sessionManager type=\"SessionManager\">SessionManager</sessionManager>")
						.append("<eventManager type=\"EventManager\">EventManager</eventManager>")
						.append("<perfManager type=\"PerformanceManager\">PerfMgr</perfManager></returnval>");
				break;
			case "Login":
				if (!text(request, "userName").equals(data.get("userName").getAsString())
						|| !text(request, "password").equals(data.get("password").getAsString())) {
					throw new SoapFault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
				}
				String session = "vmware_soap_session=\"" + UUID.randomUUID() + "\"";
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/; HttpOnly");
				if (firstLogin == null) {
					firstLogin = Instant.now();
				}
				sb.append("<returnval><key>").append(session.hashCode()).append("</key><userName>").append(text(request, "userName"))
						.append("</userName><fullName>").append(text(request, "userName")).append("</fullName><loginTime>")
						.append(Instant.now()).append("</loginTime><lastActiveTime>").append(Instant.now())
						.append("</lastActiveTime><locale>en</locale><messageLocale>en</messageLocale></returnval>");
				break;
			case "Logout":
				sessions.removeIf(cookie::contains);
				break;
			case "CurrentTime":
				sb.append("<returnval>").append(Instant.now()).append("</returnval>");
				break;
			case "QueryEvents":
				queryEvents(request, sb);
				break;
			case "RetrieveProperties":
				for (Element spec : children(request, "specSet")) {
					retrieveProperties(spec, sb);
				}
				break;
			case "QueryPerfCounter":
				for (Element id : children(request, "counterId")) {
					for (JsonElement counter : data.getAsJsonArray("counters")) {
						if (counter.getAsJsonObject().get("key").getAsString().equals(id.getTextContent())) {
							sb.append("<returnval>").append(counterInfo(counter.getAsJsonObject())).append("</returnval>");
						}
					}
				}
				break;
			case "QueryPerf":
				for (Element spec : children(request, "querySpec")) {
					queryPerf(spec, sb);
				}
				break;
			// Only eight operations are answered here, whereas a real vCenter supports many more;
			// the rest get a NotSupported fault.
			default:
				throw new SoapFault("NotSupported", "The operation " + op + " is not supported by this stand-in.");
			}
			body = ENVELOPE + "<" + op + "Response xmlns=\"urn:vim25\">" + sb + "</" + op + "Response></soapenv:Body></soapenv:Envelope>";
		} catch (SoapFault f) {
			status = 500;
			body = ENVELOPE + "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + f.getMessage()
					+ "</faultstring><detail><" + f.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + f.type + "\"/></detail>"
					+ "</soapenv:Fault></soapenv:Body></soapenv:Envelope>";
		} catch (Exception e) {
			status = 500;
			body = ENVELOPE + "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + e
					+ "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void queryEvents(Element request, StringBuilder sb) {
		Element filter = children(request, "filter").get(0);
		// Only the filter's time range is read; the entity, event type and other criteria that a
		// real vCenter applies are ignored.
		List<Element> time = children(filter, "time");
		Instant begin = time.isEmpty() ? Instant.MIN : instant(text(time.get(0), "beginTime"));
		Instant end = time.isEmpty() || children(time.get(0), "endTime").isEmpty() ? Instant.now() : instant(text(time.get(0), "endTime"));
		if (firstLogin == null) {
			return;
		}
		for (JsonElement e : data.getAsJsonArray("events")) {
			JsonObject event = e.getAsJsonObject();
			Instant created = firstLogin.plusMillis((long) (event.get("secondsAfterLogin").getAsDouble() * 1000));
			if (created.isBefore(begin) || created.isAfter(end) || created.isAfter(Instant.now())) {
				continue;
			}
			sb.append("<returnval xsi:type=\"").append(event.get("type").getAsString()).append("\"><key>").append(event.get("key"))
					.append("</key><chainId>").append(event.get("key")).append("</chainId><createdTime>").append(created)
					.append("</createdTime><userName>").append(data.get("userName").getAsString()).append("</userName>");
			JsonObject vm = event.has("vm") ? find("vms", event.get("vm").getAsString()) : null;
			String hostId = event.has("host") ? event.get("host").getAsString() : vm != null ? vm.get("host").getAsString() : null;
			if (hostId != null) {
				sb.append("<host><name>").append(find("hosts", hostId).get("name").getAsString()).append("</name>")
						.append(mor("host", "HostSystem", hostId)).append("</host>");
			}
			if (vm != null) {
				sb.append("<vm><name>").append(vm.get("name").getAsString()).append("</name>")
						.append(mor("vm", "VirtualMachine", vm.get("id").getAsString())).append("</vm>");
			}
			if (event.has("datastore")) {
				String dsId = event.get("datastore").getAsString();
				sb.append("<datastore><name>").append(find("datastores", dsId).get("name").getAsString()).append("</name>")
						.append(mor("datastore", "Datastore", dsId)).append("</datastore>");
			}
			sb.append("<fullFormattedMessage>").append(event.get("message").getAsString()).append("</fullFormattedMessage>");
			for (String field : List.of("oldName", "newName")) {
				if (event.has(field)) {
					sb.append('<').append(field).append('>').append(event.get(field).getAsString()).append("</").append(field).append('>');
				}
			}
			if (vm != null) {
				sb.append("<template>false</template>");
			}
			sb.append("</returnval>");
		}
	}

	private void retrieveProperties(Element spec, StringBuilder sb) {
		for (Element propSpec : children(spec, "propSet")) {
			String type = text(propSpec, "type");
			List<String> paths = new ArrayList<>();
			children(propSpec, "pathSet").forEach(p -> paths.add(p.getTextContent()));
			for (Element objectSpec : children(spec, "objectSet")) {
				Element obj = children(objectSpec, "obj").get(0);
				List<String> ids = new ArrayList<>();
				// The traversal spec's contents are never read: a real PropertyCollector follows
				// its paths, while here any selectSet selects the whole collection for the type.
				if (!children(objectSpec, "selectSet").isEmpty()) {
					// a traversal from a folder: every object of the type in the inventory
					JsonArray all = data.getAsJsonArray(collection(type));
					if (all != null) {
						all.forEach(o -> ids.add(o.getAsJsonObject().get("id").getAsString()));
					}
				} else if (obj.getAttribute("type").equals(type) && !"true".equals(text(objectSpec, "skip"))) {
					ids.add(obj.getTextContent());
				}
				for (String id : ids) {
					sb.append("<returnval>").append(mor("obj", type, id));
					for (String path : paths) {
						String val = property(type, id, path);
						if (val != null) {
							sb.append("<propSet><name>").append(path).append("</name>").append(val).append("</propSet>");
						}
					}
					sb.append("</returnval>");
				}
			}
		}
	}

	private String property(String type, String id, String path) {
		if (type.equals("PerformanceManager")) {
			StringBuilder sb = new StringBuilder();
			if (path.equals("historicalInterval")) {
				sb.append("<val xsi:type=\"ArrayOfPerfInterval\">");
				int key = 1;
				for (JsonElement period : data.getAsJsonArray("historicalIntervals")) {
					// Interval keys are numbered from one in file order and each length is 288
					// sampling periods, unlike a real vCenter, which reports its configured
					// intervals.
					sb.append("<PerfInterval xsi:type=\"PerfInterval\"><key>").append(key++).append("</key><samplingPeriod>").append(period)
							.append("</samplingPeriod><name>every ").append(period).append(" s</name><length>").append(period.getAsInt() * 288)
							.append("</length><level>1</level><enabled>true</enabled></PerfInterval>");
				}
			} else if (path.equals("perfCounter")) {
				sb.append("<val xsi:type=\"ArrayOfPerfCounterInfo\">");
				for (JsonElement counter : data.getAsJsonArray("counters")) {
					sb.append("<PerfCounterInfo xsi:type=\"PerfCounterInfo\">").append(counterInfo(counter.getAsJsonObject()))
							.append("</PerfCounterInfo>");
				}
			} else {
				return null;
			}
			return sb.append("</val>").toString();
		}
		JsonObject o = find(collection(type), id);
		if (o == null) {
			return null;
		}
		if (path.equals("name")) {
			return "<val xsi:type=\"xsd:string\">" + o.get("name").getAsString() + "</val>";
		}
		// Properties mix file data with constants: threads are twice the cores, every VM is
		// connected, powered on and green, and guestId, hardware version and VMFS details are
		// fixed, whereas a real vCenter reports each object's actual state.
		StringBuilder sb = new StringBuilder();
		switch (type + "." + path) {
		case "HostSystem.hardware":
			sb.append("<val xsi:type=\"HostHardwareInfo\"><systemInfo><vendor>").append(o.get("vendor").getAsString())
					.append("</vendor><model>").append(o.get("model").getAsString()).append("</model><uuid>").append(o.get("uuid").getAsString())
					.append("</uuid></systemInfo><cpuInfo><numCpuPackages>").append(o.get("cpuPackages")).append("</numCpuPackages><numCpuCores>")
					.append(o.get("cpuCores")).append("</numCpuCores><numCpuThreads>").append(o.get("cpuCores").getAsInt() * 2)
					.append("</numCpuThreads><hz>").append(o.get("cpuHz")).append("</hz></cpuInfo><memorySize>").append(o.get("memoryBytes"))
					.append("</memorySize></val>");
			break;
		case "HostSystem.datastore":
			sb.append("<val xsi:type=\"ArrayOfManagedObjectReference\">");
			o.getAsJsonArray("datastores").forEach(ds -> sb.append("<ManagedObjectReference type=\"Datastore\" xsi:type=\"ManagedObjectReference\">")
					.append(ds.getAsString()).append("</ManagedObjectReference>"));
			sb.append("</val>");
			break;
		case "Datastore.summary":
			sb.append("<val xsi:type=\"DatastoreSummary\">").append(mor("datastore", "Datastore", id)).append("<name>")
					.append(o.get("name").getAsString()).append("</name><url>ds:///vmfs/volumes/").append(o.get("uuid").getAsString())
					.append("/</url><capacity>").append(o.get("capacity")).append("</capacity><freeSpace>").append(o.get("freeSpace"))
					.append("</freeSpace><accessible>true</accessible><multipleHostAccess>false</multipleHostAccess><type>")
					.append(o.get("type").getAsString()).append("</type></val>");
			break;
		case "Datastore.info":
			if (o.get("type").getAsString().equals("VMFS")) {
				sb.append("<val xsi:type=\"VmfsDatastoreInfo\"><name>").append(o.get("name").getAsString()).append("</name><url>ds:///vmfs/volumes/")
						.append(o.get("uuid").getAsString()).append("/</url><freeSpace>").append(o.get("freeSpace"))
						.append("</freeSpace><maxFileSize>").append(o.get("capacity")).append("</maxFileSize><vmfs><type>VMFS</type><name>")
						.append(o.get("name").getAsString()).append("</name><capacity>").append(o.get("capacity"))
						.append("</capacity><blockSizeMb>1</blockSizeMb><maxBlocks>63963136</maxBlocks><majorVersion>5</majorVersion><version>5.61</version><uuid>")
						.append(o.get("uuid").getAsString()).append("</uuid><vmfsUpgradable>false</vmfsUpgradable></vmfs></val>");
			} else {
				sb.append("<val xsi:type=\"NasDatastoreInfo\"><name>").append(o.get("name").getAsString()).append("</name><url>ds:///vmfs/volumes/")
						.append(o.get("uuid").getAsString()).append("/</url><freeSpace>").append(o.get("freeSpace"))
						.append("</freeSpace><maxFileSize>").append(o.get("capacity")).append("</maxFileSize></val>");
			}
			break;
		case "Datastore.host":
			sb.append("<val xsi:type=\"ArrayOfDatastoreHostMount\">");
			for (JsonElement host : o.getAsJsonArray("hosts")) {
				sb.append("<DatastoreHostMount xsi:type=\"DatastoreHostMount\">").append(mor("key", "HostSystem", host.getAsString()))
						.append("<mountInfo><path>/vmfs/volumes/").append(o.get("uuid").getAsString())
						.append("</path><accessMode>readWrite</accessMode><mounted>true</mounted></mountInfo></DatastoreHostMount>");
			}
			sb.append("</val>");
			break;
		case "VirtualMachine.config":
			sb.append("<val xsi:type=\"VirtualMachineConfigInfo\"><changeVersion>1</changeVersion><modified>1970-01-01T00:00:00Z</modified><name>")
					.append(o.get("name").getAsString()).append("</name><guestFullName>").append(o.get("guest").getAsString())
					.append("</guestFullName><version>vmx-11</version><uuid>").append(o.get("uuid").getAsString())
					.append("</uuid><template>false</template><guestId>otherGuest64</guestId><hardware><numCPU>").append(o.get("numCpu"))
					.append("</numCPU><numCoresPerSocket>").append(o.get("coresPerSocket")).append("</numCoresPerSocket><memoryMB>")
					.append(o.get("memoryMB")).append("</memoryMB>");
			int key = 2000;
			for (JsonElement d : o.getAsJsonArray("disks")) {
				JsonObject disk = d.getAsJsonObject();
				sb.append("<device xsi:type=\"VirtualDisk\"><key>").append(key++).append("</key><deviceInfo><label>Hard disk ")
						.append(key - 2000).append("</label><summary>").append(disk.get("capacityKB")).append(" KB</summary></deviceInfo>")
						.append("<backing xsi:type=\"VirtualDiskFlatVer2BackingInfo\"><fileName>").append(disk.get("fileName").getAsString())
						.append("</fileName>").append(mor("datastore", "Datastore", disk.get("datastore").getAsString()))
						.append("<diskMode>persistent</diskMode></backing><controllerKey>1000</controllerKey><unitNumber>")
						.append(disk.get("unit")).append("</unitNumber><capacityInKB>").append(disk.get("capacityKB"))
						.append("</capacityInKB></device>");
			}
			sb.append("</hardware></val>");
			break;
		case "VirtualMachine.summary":
			sb.append("<val xsi:type=\"VirtualMachineSummary\">").append(mor("vm", "VirtualMachine", id)).append("<runtime>")
					.append(mor("host", "HostSystem", o.get("host").getAsString()))
					.append("<connectionState>connected</connectionState><powerState>poweredOn</powerState><bootTime>")
					.append(o.get("bootTime").getAsString()).append("</bootTime></runtime><guest><hostName>")
					.append(o.get("guestHostName").getAsString()).append("</hostName><ipAddress>").append(o.get("ipAddress").getAsString())
					.append("</ipAddress></guest><quickStats></quickStats><overallStatus>green</overallStatus></val>");
			break;
		default:
			return null;
		}
		return sb.toString();
	}

	private void queryPerf(Element spec, StringBuilder sb) {
		Element entity = children(spec, "entity").get(0);
		int interval = Integer.parseInt(text(spec, "intervalId"));
		long start = instant(text(spec, "startTime")).getEpochSecond();
		long end = instant(text(spec, "endTime")).getEpochSecond();
		JsonObject samples = data.getAsJsonObject("samples").getAsJsonObject(entity.getTextContent());
		List<Long> times = new ArrayList<>();
		// Only entity, interval, start, end and metric ids are read; maxSample, format and other
		// spec fields a real vCenter honors are ignored, and values cycle through the file's
		// series by sample index rather than being measured.
		for (long t = (start / interval + 1) * interval; t <= end; t += interval) {
			times.add(t);
		}
		if (samples == null || times.isEmpty()) {
			return;
		}
		sb.append("<returnval xsi:type=\"PerfEntityMetric\">").append(mor("entity", entity.getAttribute("type"), entity.getTextContent()));
		times.forEach(t -> sb.append("<sampleInfo><timestamp>").append(Instant.ofEpochSecond(t)).append("</timestamp><interval>")
				.append(interval).append("</interval></sampleInfo>"));
		for (Element metricId : children(spec, "metricId")) {
			String counter = text(metricId, "counterId");
			String instance = children(metricId, "instance").isEmpty() ? "" : text(metricId, "instance");
			for (Map.Entry<String, JsonElement> series : samples.entrySet()) {
				String[] counterInstance = (series.getKey() + "/").split("/", -1);
				if (counterInstance[0].equals(counter) && ("*".equals(instance) || counterInstance[1].equals(instance))) {
					JsonArray values = series.getValue().getAsJsonArray();
					sb.append("<value xsi:type=\"PerfMetricIntSeries\"><id><counterId>").append(counter).append("</counterId><instance>")
							.append(counterInstance[1]).append("</instance></id>");
					times.forEach(t -> sb.append("<value>").append(values.get((int) ((t / interval) % values.size()))).append("</value>"));
					sb.append("</value>");
				}
			}
		}
		sb.append("</returnval>");
	}

	private String counterInfo(JsonObject counter) {
		StringBuilder sb = new StringBuilder("<key>").append(counter.get("key")).append("</key>");
		for (String part : List.of("name", "group", "unit")) {
			String key = counter.get(part).getAsString();
			sb.append('<').append(part).append("Info><label>").append(key).append("</label><summary>").append(key).append("</summary><key>")
					.append(key).append("</key></").append(part).append("Info>");
		}
		return sb.append("<rollupType>").append(counter.get("rollup").getAsString()).append("</rollupType><statsType>")
				.append(counter.get("stats").getAsString()).append("</statsType><level>1</level>").toString();
	}

	private JsonObject find(String collection, String id) {
		JsonArray all = collection != null ? data.getAsJsonArray(collection) : null;
		if (all != null) {
			for (JsonElement e : all) {
				if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
					return e.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private static String collection(String type) {
		switch (type) {
		case "HostSystem":
			return "hosts";
		case "VirtualMachine":
			return "vms";
		case "Datastore":
			return "datastores";
		default:
			return null;
		}
	}

	private static String mor(String tag, String type, String id) {
		return "<" + tag + " type=\"" + type + "\">" + id + "</" + tag + ">";
	}

	private static Instant instant(String text) {
		return DatatypeConverter.parseDateTime(text).toInstant();
	}

	private static String text(Element parent, String name) {
		return children(parent, name).get(0).getTextContent();
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static final class SoapFault extends Exception {
		private static final long serialVersionUID = 1L;
		private final String type;

		SoapFault(String type, String message) {
			super(message);
			this.type = type;
		}
	}
}
