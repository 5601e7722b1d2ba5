package jalderio.jio.webcomponents;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.utils.Utils;
import jalderio.jio.readersmgt.CardReader;
import jalderio.jio.readersmgt.ReaderManagement;
import jalderio.jio.sm.LocalSecureMessaging;

import java.awt.Graphics;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.swing.JApplet;

/**
 * <p>
 * This class represents the Java Applet (public API). It exposes methods for
 * managing the card readers, getting card information, signing and reading
 * public data.
 * </p>
 * 
 */
public class ZFApplet extends JApplet  {

	private static final long serialVersionUID = 1L;

	private ReaderManagement readersMgt = new ReaderManagement();

	private CardReader reader = null;

	private static final String version = "2.8.3.0";

	private void jbInit() throws Exception {
		this.getContentPane().setLayout(null);
		this.setSize(200, 200);
	}

	public void init() {
		try {
			jbInit();
		} catch (Exception e) {
		}
	}

	/**
	 * Method for retrieving the current version of the jar file.
	 * 
	 * @return String of the form "major.minor.build.revision".
	 */
	public String GetAppletVersion() {
		return version;
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * 
	 * <p>
	 * This entry point initializes the WebCompontent Library and detects
	 * connected readers and a card.
	 * </p>
	 * 
	 * @return an empty string in case of success, error code otherwise.
	 */
	public String Initialize() {
		// Establish PCSC Context
		Object error = AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {
					readersMgt.establishContext();
					readersMgt.discoverReaders();
				} catch (MiddlewareException ex) {
					return "" + ex.getCode();
				}
				return null;
			}
		});
		if (error != null)
			return (String) error;

		if (readersMgt.getReaders() == null || readersMgt.getReaders().length == 0)// no PCSC readers present 
			return ErrorCodes.E_NO_PCSC_READERS + "";
		
		// Select reader with card present
		reader = readersMgt.selectIDCardReader();
		if (reader == null)
			return ErrorCodes.E_NO_CARDS_PRESENT + "";
		return "";
	}

	/**
	 * <p>
	 * Closes the PCSC context and forgets the selected reader.
	 * </p>
	 * 
	 * @return always an empty string.
	 */	
	public String Disconnect() {
		// Close Context
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {
					readersMgt.closeContext();
				} catch (MiddlewareException ex) {
					return "" + ex.getCode();
				}
				return null;
			}
		});
		
		reader = null;
		
		return "";
	}

	/**
	 * This method returns the version of the card read by the selected reader.
	 * 
	 * @return String with the card version or error code if error occured
	 *         during retrivial.
	 */
	public String GetCardVersion() {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {				
				if (reader == null)
					return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
				
				try {
					return reader.getCardInfo().getCardVersion() + "";						
				} catch (MiddlewareException e) {
					return e.getCode() + "";
				}				
			}			
		});
	}

	/**
	 * This method returns unique card serial number from the selected reader.
	 * 
	 * @return String with the card serial number as hex or error code if error
	 *         occured during retrivial.
	 */
	public String GetCardSerialNumber() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						byte[] CSN = null;
						try {
							CSN = reader.getCardInfo().getCardSerialNumber();
						} catch (MiddlewareException e) {
							return e.getCode() + "";
						}
						return Utils.ByteArrayToHex(CSN, " ");
					}
				});
	}

	/**
	 * This method returns the chip serial number of the card read by the
	 * selected reader.
	 * 
	 * @return String with the chip serial number as hex or error code if error
	 *         occured during retrivial.
	 */
	public String GetChipSerialNumber() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						byte[] ChipSN = null;
						try {
							ChipSN = reader.getCardInfo()
									.getChipSerialNumber();
						} catch (MiddlewareException e) {
							return e.getCode() + "";
						}
						return Utils.ByteArrayToHex(ChipSN, " ");
					}
				});
	}

	/**
	 * This method returns the issuer serial number of the card read by the
	 * selected reader.
	 * 
	 * @return String with the Issuer Serial number as hex or error code if
	 *         error occured during retrivial.
	 */
	public String GetIssuerSerialNumber() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						byte[] ISN = null;

						try {
							ISN = reader.getCardInfo().getIssuerSerialNumber();
						} catch (MiddlewareException e) {
							return e.getCode() + "";
						}

						return Utils.ByteArrayToHex(ISN, " ");
					}
				});
	}

	/**
	 * This method returns the issuer reference number of the card read by the
	 * selected reader.
	 * 
	 * @return String with the Issuer Reference number as hex or error code if
	 *         error occured during retrivial.
	 */
	public String GetIssuerReferenceNumber() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						byte[] IRN = null;

						try {
							IRN = reader.getCardInfo()
									.getIssuerReferenceNumber();
						} catch (MiddlewareException e) {
							return e.getCode() + "";
						}

						return Utils.ByteArrayToHex(IRN, " ");
					}
				});
	}

	/**
	 * This method returns the CPLC 0101 information of the card read by the
	 * selected reader.
	 * 
	 * @return String with CPLC as hex, null if the card gives none, or error
	 *         code if error occured during retrivial.
	 */
	public String GetCPLC0101() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						byte[] CPLC0101 = null;

						try {
							CPLC0101 = reader.getCardInfo().getCPLC0101();
						} catch (MiddlewareException e) {
							return e.getCode() + "";
						}

						return Utils.ByteArrayToHex(CPLC0101, " ");
					}
				});
	}


	public String GetCPLC9F7F() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						byte[] CPLC9F7F = null;

						try {
							CPLC9F7F = reader.getCardInfo().getCPLC9F7F();
						} catch (MiddlewareException e) {
							return e.getCode() + "";
						}

						return Utils.ByteArrayToHex(CPLC9F7F, " ");
					}
				});
	}

	public String SignData(final String PIN, final String data) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				if (reader == null)
					return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
				LocalSecureMessaging sm = new LocalSecureMessaging();
				try {
					byte[] dataBytes = Utils.Base64ToByteArray(data);
					byte[] signature = reader.getPKIFacade().signData(PIN, dataBytes, sm);
					String b64Sig = Utils.ByteArrayToBase64(signature);
					System.out.println("Base64 Signature: " + b64Sig);
					return b64Sig;
				} catch (MiddlewareException e) {					
					return String.valueOf(e.getCode());
				} catch (IOException e) {
					return String.valueOf(ErrorCodes.E_INVALID_ARGUMENT_VALUE);
				}				
			}
		});
	}
	
	public String SignChallenge(final String PIN, final String challenge) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				if (reader == null)
					return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
				LocalSecureMessaging sm = new LocalSecureMessaging();
				try {
					byte[] dataBytes = Utils.Base64ToByteArray(challenge);
					byte[] signature = reader.getPKIFacade().signChallenge(PIN, dataBytes, sm);
					String b64Sig = Utils.ByteArrayToBase64(signature);
					System.out.println("Base64 Signature: " + b64Sig);
					return b64Sig;
				} catch (MiddlewareException e) {					
					return String.valueOf(e.getCode());
				} catch (IOException e) {
					return String.valueOf(ErrorCodes.E_INVALID_ARGUMENT_VALUE);
				}				
			}
		});
	}
	
	public String GetAuthCertificate() {		
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {			
				if (reader == null)
					return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
				try {					
					reader.getPKIFacade().exportCertificates();
					Certificate cert = reader.getPKIFacade().getAuthCertificate();
					try {
						return Utils.ByteArrayToBase64(cert.getEncoded());
					} catch (CertificateEncodingException e) {						
						e.printStackTrace();
						return "";
					}
				} catch (MiddlewareException e) {
					e.printStackTrace();
					return String.valueOf(e.getCode());
				}
			}
		});
	}
	
	public String GetSignCertificate() {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {			
				if (reader == null)
					return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
				try {
					reader.getPKIFacade().exportCertificates();
					Certificate cert = reader.getPKIFacade().getSignCertificate();
					try {
						return Utils.ByteArrayToBase64(cert.getEncoded());
					} catch (CertificateEncodingException e) {						
						e.printStackTrace();
						return "";
					}
				} catch (MiddlewareException e) {
					e.printStackTrace();
					return String.valueOf(e.getCode());
				}
			}
		});
	}
	
	/**
	 * This method reads the public data from the card on the selected reader.
	 * If no error is returned, the operation was performed correctly.
	 * 
	 * @param ReadPhotography
	 *            flag indicating that the containing application wants to read
	 *            the Photography public data
	 * @param ReadNonModifiableData
	 *            flag indicating that the containing application wants to read
	 *            the NonModifiable public data
	 * @param ReadModifiableData
	 *            flag indicating that the containing application wants to read
	 *            the Modifiable public data
	 * @return String with empty string indicating correct reading or error code
	 *         otherwise.
	 */
	public String ReadPublicData(final boolean ReadPhotography,
			final boolean ReadNonModifiableData,
			final boolean ReadModifiableData,
			final boolean ReadSingatureImage,
			final boolean ReadAddress,
			final boolean ReadRootCertificate) {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						try {
							if (reader == null)
								return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED
										+ "";

							reader.getPublicDataFacade().readPublicData(
									ReadPhotography, ReadNonModifiableData,
									ReadModifiableData, ReadSingatureImage,
									ReadAddress, ReadRootCertificate);
							reader.getCardInfo().getCardSerialNumber();
						} catch (MiddlewareException ex) {							
							ex.printStackTrace();
							return "" + ex.getCode();
						} catch (Exception ex) {
							ex.printStackTrace();
							return ErrorCodes.E_ERROR_RETRIEVING_PUBLIC_DATA + "";
						}
						return "";
					}
				});
	}

	/**
	 * This method returns EF_IDN_CN public data from the card read by the
	 * selected reader.
	 * 
	 * @return String with the public data encoded with BASE64, null if no data
	 *         is available, or error code if error occured during retrivial.
	 */
	public String GetEF_IDN_CN() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						try {
							byte[] data = reader.getPublicDataFacade()
									.getEF_IDN_CN();
							if (data == null || data.length == 0)
							{
								return null;
							}
							return Utils.ByteArrayToBase64(data);
						} catch (MiddlewareException e) {
							e.printStackTrace();
							return String.valueOf(e.getCode());
						}
					}
				});
	}

	/**
	 * This method returns EF_Holder_Signature_Image public data from the card
	 * read by the selected reader.
	 * 
	 * @return String with the public data encoded with BASE64, null if no data
	 *         is available, or error code if error occured during retrivial.
	 */
	public String GetEF_HolderSignatureImage() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						try {
							byte[] data = reader.getPublicDataFacade()
									.getEF_HolderSignatureImage();
							if (data == null || data.length == 0)
							{
								return null;
							}
							return Utils.ByteArrayToBase64(data);
						} catch (MiddlewareException e) {
							e.printStackTrace();
							return String.valueOf(e.getCode());
						}
					}
				});
	}

	/**
	 * This method returns EF_Photography public data from the card read by the
	 * selected reader.
	 * 
	 * @return String with the public data encoded with BASE64, null if no data
	 *         is available, or error code if error occured during retrivial.
	 */
	public String GetEF_Photography() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						try {
							byte[] data = reader.getPublicDataFacade()
									.getEF_Photography();
							if (data == null || data.length == 0)
							{
								return null;
							}
							return Utils.ByteArrayToBase64(data);
						} catch (MiddlewareException e) {
							return String.valueOf(e.getCode());
						}
					}
				});
	}

	/**
	 * This method returns EF_ModifiableData public data from the card read by
	 * the selected reader.
	 * 
	 * @return String with the public data encoded with BASE64, null if no data
	 *         is available, or error code if error occured during retrivial.
	 */
	public String GetEF_ModifiableData() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						try {
							byte[] data = reader.getPublicDataFacade()
									.getEF_ModifiableData();
							if (data == null || data.length == 0)
							{
								return null;
							}
							return Utils.ByteArrayToBase64(data);
						} catch (MiddlewareException e) {
							return String.valueOf(e.getCode());
						}
					}
				});
	}

	/**
	 * This method returns EF_NonModifiableData public data from the card read
	 * by the selected reader.
	 * 
	 * @return String with the public data encoded with BASE64, null if no data
	 *         is available, or error code if error occured during retrivial.
	 */
	public String GetEF_NonModifiableData() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						try {
							byte[] data = reader.getPublicDataFacade()
									.getEF_NonModifiableData();
							if (data == null || data.length == 0)
							{
								return null;
							}
							return Utils.ByteArrayToBase64(data);
						} catch (MiddlewareException e) {
							return String.valueOf(e.getCode());
						}
					}
				});
	}

	/**
	 * This method returns EF_Root_Certificate public data from the card read by
	 * the selected reader.
	 * 
	 * @return String with the public data encoded with BASE64, null if no data
	 *         is available, or error code if error occured during retrivial.
	 */
	public String GetEF_RootCertificate() {
		return AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					public String run() {
						if (reader == null)
							return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
						try {
							byte[] data = reader.getPublicDataFacade()
									.getEF_RootCertificate();
							if (data == null || data.length == 0)
							{
								return null;
							}
							return Utils.ByteArrayToBase64(data);
						} catch (MiddlewareException e) {
							return String.valueOf(e.getCode());
						}
					}
				});
	}

	/**
	 * This method returns EF_Home_Address public data from the card read by the
	 * selected reader.
	 * 
	 * @return String with the public data encoded with BASE64, null if no data
	 *         is available, or error code if error occured during retrivial.
	 */
	public String GetEF_HomeAddressData() {
		return AccessController
		.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				if (reader == null)
					return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
				try {
					byte[] data = reader.getPublicDataFacade()
					.getEF_HomeAddress();
					if (data == null || data.length == 0)
					{
						return null;
					}
					return Utils.ByteArrayToBase64(data);
				} catch (MiddlewareException e) {
					return String.valueOf(e.getCode());
				}
			}
		});
	}
	
	/**
	 * This method returns EF_Work_Address public data from the card read by the
	 * selected reader.
	 * 
	 * @return String with the public data encoded with BASE64, null if no data
	 *         is available, or error code if error occured during retrivial.
	 */
	public String GetEF_WorkAddressData() {
		return AccessController
		.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				if (reader == null)
					return ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "";
				try {
					byte[] data = reader.getPublicDataFacade()
					.getEF_WorkAddress();
					if (data == null || data.length == 0)
					{
						return null;
					}
					return Utils.ByteArrayToBase64(data);
				} catch (MiddlewareException e) {
					return String.valueOf(e.getCode());
				}
			}
		});
	}
	
	public static void main(String[] args) throws Exception{
		ZFApplet applet = new ZFApplet();
		String ret = applet.Initialize();
		System.out.println("Initialize result: " + ret);
		System.out.println("Card Version: " + applet.GetCardVersion());
		
		ret = applet.ReadPublicData(true, true, true, true, true, true);
		System.out.println("Read Public Data result: " + ret);
		
		System.out.println(applet.GetEF_WorkAddressData());
				
	}
	
}
