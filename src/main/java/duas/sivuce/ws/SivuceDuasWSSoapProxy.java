/*
 * Calls four remote SOAP operations through Axis. Every public method goes through one helper,
 * which builds a fresh Call for each request, so calls share no connection state. Results are cast
 * to the Java types each operation returns.
 */
package duas.sivuce.ws;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.utils.JavaUtils;

/** Client of the SIVUCE DUAS SOAP web service, at the endpoint that the system property sivuce.ws.endpoint names. */
public class SivuceDuasWSSoapProxy {

	/**
	 * The property is read when the instance is created, so changing it affects only proxies
	 * created afterwards.
	 */
	private final String endpoint = System.getProperty("sivuce.ws.endpoint",
			"http://localhost:8080/axis/services/SivuceDuasWS");

	public byte[] getFile(String nameFile) throws RemoteException {
		return (byte[]) invoke("getFile", nameFile);
	}

	public String[] getListFileforUser(String user) throws RemoteException {
		// JavaUtils.convert turns whatever array type Axis deserialised into a String[] when the
		// two differ.
		return (String[]) JavaUtils.convert(invoke("getListFileforUser", user), String[].class);
	}

	public boolean checkFileDownload(String filename) throws RemoteException {
		return (Boolean) invoke("checkFileDownload", filename);
	}

	public boolean saveFile(String filename, byte[] contentFile, String identity) throws RemoteException {
		return (Boolean) invoke("saveFile", filename, contentFile, identity);
	}

	private Object invoke(String operation, Object... params) throws RemoteException {
		try {
			Call call = (Call) new Service().createCall();
			call.setTargetEndpointAddress(endpoint);
			call.setOperationName(new QName("urn:SivuceDuasWS", operation));
			return call.invoke(params);
		} catch (ServiceException e) {
			// A ServiceException can arise only while the call is being created. Wrapping it keeps
			// each public method to a single RemoteException, with the operation name as the
			// message.
			throw new RemoteException(operation, e);
		}
	}
}
