package LanneTro;

public class CertificateSettings implements Marker3
{

		private NtlmAuthenticator store = null;
		private EventSink6 listener = null;

		public static final int NTLM_V1 = 1;
		public static final int NTLM_V2 = 2;

		public CertificateSettings()
		{
			this(null);
		}

		public CertificateSettings(EventSink6 listener)
		{
			this.listener = listener;
			try
			{
				store = new NtlmAuthenticator(this, this);
				store.initializing = true;
				store.setForceSecurityApi(false);
				store.setType2Token(new byte[0]);
				store.setVersion(CertificateSettings.NTLM_V1);
				store.setPassword("");
				store.setUser("");
			}
			catch (ConfigException t)
			{
			}
			store.initializing = false;
		}

		public void setListener(EventSink6 listener)
		{
			this.listener = listener;
		}

		public void fireEvent(int eventID, java.lang.String info)
		{
			if (listener != null)
				listener.onEvent(eventID, info);
		}

		public byte[] getPrivateKeyData()
		{
			return (store.getType3Token());
		}

		public byte[] getPublicKeyData()
		{
			return (store.getType2Token());
		}

		public void setPrivateKeyData(byte[] CParamValue)
		{
			try
			{
				store.setType2Token((CParamValue != null) ? (CParamValue.clone()) : null);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setPrivateKeyRange(byte[] CParamValue, int startIndex, int length)
		{
			try
			{
				store.setType2Token(StringUtil3.slice(CParamValue, startIndex, length));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setPrivateKeyText(java.lang.String CParamValue)
		{
			try
			{
				store.setType2Token(StringUtil3.toBytes(CParamValue, store.getCharset()));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public byte[] getCertificateData()
		{
			return (store.getType1Token());
		}

		public int getNtlmVersion()
		{
			return (store.getVersion());
		}

		public java.lang.String getNtlmVersionName()
		{
			try
			{
				int CParam_Int = getNtlmVersion();
				switch (CParam_Int)
				{
					case CertificateSettings.NTLM_V1:
						return ("NTLMV_1");
					case CertificateSettings.NTLM_V2:
						return ("NTLMV_2");
					default:
						throw new ConfigException("The Enum value '" + CParam_Int + "' is invalid.");
				}
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setNtlmVersion(int CParamValue)
		{
			try
			{
				store.setVersion(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setNtlmVersionName(java.lang.String CParamValue)
		{
			try
			{
				if (CParamValue == null)
					throw new ConfigException("The Enum string value can't be null.");
				if (CParamValue.equalsIgnoreCase("NTLMV_1"))
					setNtlmVersion(CertificateSettings.NTLM_V1);
				else if (CParamValue.equalsIgnoreCase("NTLMV_2"))
					setNtlmVersion(CertificateSettings.NTLM_V2);
				else
					throw new ConfigException("The Enum string value '" + CParamValue + "' is invalid.");
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getPassword()
		{
			return (store.getPassword());
		}

		public void setPassword(java.lang.String CParamValue)
		{
			try
			{
				store.setPassword(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void clearCertificate()
		{
			try
			{
				store.setCredentials((CertificateInfo3)null);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void resetCertificate()
		{
			try
			{
				store.setCredentials(new CertificateInfo3());
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateFlag(boolean selectUi)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(selectUi));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateName(java.lang.String CParamValue)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(CParamValue));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateNameFlag(java.lang.String CParamValue, boolean selectUi)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(CParamValue, selectUi));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateBytes(byte[] CParamValue)
		{
			try
			{
				store.setCredentials(new CertificateInfo3((CParamValue != null) ? (CParamValue.clone()) : null));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateBytesFlag(byte[] CParamValue, boolean selectUi)
		{
			try
			{
				store.setCredentials(new CertificateInfo3((CParamValue != null) ? (CParamValue.clone()) : null, selectUi));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateByIdAndNames(int storeType, java.lang.String storeName, java.lang.String certSerial, java.lang.String certSubject)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(storeType, storeName, certSerial, certSubject));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateByIdNamesFlag(int storeType, java.lang.String storeName, java.lang.String certSerial, java.lang.String certSubject, boolean selectUi)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(storeType, storeName, certSerial, certSubject, selectUi));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateByIdNamesBytes(int storeType, java.lang.String storeName, java.lang.String certSerial, byte[] certBytes)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(storeType, storeName, certSerial, (certBytes != null) ? (certBytes.clone()) : null));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateByIdNamesBytesFlag(int storeType, java.lang.String storeName, java.lang.String certSerial, byte[] certBytes, boolean selectUi)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(storeType, storeName, certSerial, (certBytes != null) ? (certBytes.clone()) : null, selectUi));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateByIdBytesNames(int storeType, byte[] storeBytes, java.lang.String certSerial, java.lang.String certSubject)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(storeType, (storeBytes != null) ? (storeBytes.clone()) : null, certSerial, certSubject));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateByIdBytesNamesFlag(int storeType, byte[] storeBytes, java.lang.String certSerial, java.lang.String certSubject, boolean selectUi)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(storeType, (storeBytes != null) ? (storeBytes.clone()) : null, certSerial, certSubject, selectUi));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateByIdBytesBytes(int storeType, byte[] storeBytes, java.lang.String certSerial, byte[] certBytes)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(storeType, (storeBytes != null) ? (storeBytes.clone()) : null, certSerial, (certBytes != null) ? (certBytes.clone()) : null));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateByIdBytesBytesFlag(int storeType, byte[] storeBytes, java.lang.String certSerial, byte[] certBytes, boolean selectUi)
		{
			try
			{
				store.setCredentials(new CertificateInfo3(storeType, (storeBytes != null) ? (storeBytes.clone()) : null, certSerial, (certBytes != null) ? (certBytes.clone()) : null, selectUi));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getSubjectName()
		{
			return (store.getCredentials().getNotBefore());
		}

		public byte[] getCertificateRaw()
		{
			return (store.getCredentials().getEncodedData());
		}

		public void setCertificateRaw(byte[] CParamValue)
		{
			try
			{
				store.getCredentials().setEncodedCert((CParamValue != null) ? (CParamValue.clone()) : null);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateRawRange(byte[] CParamValue, int startIndex, int length)
		{
			try
			{
				store.getCredentials().setEncodedCert(StringUtil3.slice(CParamValue, startIndex, length));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCertificateText(java.lang.String CParamValue)
		{
			try
			{
				store.getCredentials().setEncodedCert(CParamValue.getBytes());
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getIssuerName()
		{
			return (store.getCredentials().getNotAfter());
		}

		public java.lang.String getSerialNumber()
		{
			return (store.getCredentials().getExtendedKeyUsage());
		}

		public void setAlias(java.lang.String CParamValue)
		{
			try
			{
				store.getCredentials().setExtendedKeyUsage(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getThumbprint()
		{
			return (store.getCredentials().getMd5Fingerprint());
		}

		public java.lang.String getStoreName()
		{
			return (store.getCredentials().getIssuer());
		}

		public java.lang.String getFriendlyName()
		{
			return (store.getCredentials().getAlias());
		}

		public void setFriendlyName(java.lang.String CParamValue)
		{
			try
			{
				store.getCredentials().setAlias(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getKeyContainer()
		{
			return (store.getCredentials().getPrivateKeyString());
		}

		public boolean isExportable()
		{
			return (store.getCredentials().hasPrivateKey());
		}

		public java.lang.String getProvider()
		{
			return (store.getCredentials().getKeyAlias());
		}

		public java.lang.String getAlgorithm()
		{
			return (store.getCredentials().getPublicKeyString());
		}

		public java.lang.String getKeyUsage()
		{
			return (store.getCredentials().getSignatureAlgorithm());
		}

		public void setKeyUsage(java.lang.String CParamValue)
		{
			try
			{
				store.getCredentials().setSignatureAlgorithm(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public int getKeyLength()
		{
			return (store.getCredentials().getVersion());
		}

		public java.lang.String getSignatureAlgorithm()
		{
			return (store.getCredentials().getSerialNumberHex());
		}

		public java.lang.String getHashAlgorithm()
		{
			return (store.getCredentials().getIssuerDn());
		}

		public byte[] getPublicKey()
		{
			return (store.getCredentials().getStoreBytes());
		}

		public void setPublicKey(byte[] CParamValue)
		{
			try
			{
				store.getCredentials().setStoreBytes((CParamValue != null) ? (CParamValue.clone()) : null);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setPublicKeyRange(byte[] CParamValue, int startIndex, int length)
		{
			try
			{
				store.getCredentials().setStoreBytes(StringUtil3.slice(CParamValue, startIndex, length));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setPublicKeyText(java.lang.String CParamValue)
		{
			try
			{
				store.getCredentials().setStoreBytes(CParamValue.getBytes());
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getEncoding()
		{
			return (store.getCredentials().getPassword());
		}

		public void setEncoding(java.lang.String CParamValue)
		{
			try
			{
				store.getCredentials().setPassword(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public int getStoreType()
		{
			return (store.getCredentials().getStoreType());
		}

		public void setStoreType(int CParamValue)
		{
			try
			{
				store.getCredentials().setStoreType(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getStoreTypeName()
		{
			try
			{
				int CParam_Int = getStoreType();
				switch (CParam_Int)
				{
					case 0:
						return ("USER");
					case 1:
						return ("MACHINE");
					case 2:
						return ("PFXFILE");
					case 3:
						return ("PFXBLOB");
					case 4:
						return ("JKSFILE");
					case 5:
						return ("JKSBLOB");
					case 6:
						return ("PEMKEY_FILE");
					case 7:
						return ("PEMKEY_BLOB");
					case 8:
						return ("PUBLIC_KEY_FILE");
					case 9:
						return ("PUBLIC_KEY_BLOB");
					case 10:
						return ("SSHPUBLIC_KEY_BLOB");
					case 11:
						return ("P7BFILE");
					case 12:
						return ("P7BBLOB");
					case 13:
						return ("SSHPUBLIC_KEY_FILE");
					case 14:
						return ("PPKFILE");
					case 15:
						return ("PPKBLOB");
					case 16:
						return ("XMLFILE");
					case 17:
						return ("XMLBLOB");
					default:
						throw new ConfigException("The Enum value '" + CParam_Int + "' is invalid.");
				}
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setStoreTypeName(java.lang.String CParamValue)
		{
			try
			{
				if (CParamValue == null)
					throw new ConfigException("The Enum string value can't be null.");
				if (CParamValue.equalsIgnoreCase("USER"))
					setStoreType(0);
				else if (CParamValue.equalsIgnoreCase("MACHINE"))
					setStoreType(1);
				else if (CParamValue.equalsIgnoreCase("PFXFILE"))
					setStoreType(2);
				else if (CParamValue.equalsIgnoreCase("PFXBLOB"))
					setStoreType(3);
				else if (CParamValue.equalsIgnoreCase("JKSFILE"))
					setStoreType(4);
				else if (CParamValue.equalsIgnoreCase("JKSBLOB"))
					setStoreType(5);
				else if (CParamValue.equalsIgnoreCase("PEMKEY_FILE"))
					setStoreType(6);
				else if (CParamValue.equalsIgnoreCase("PEMKEY_BLOB"))
					setStoreType(7);
				else if (CParamValue.equalsIgnoreCase("PUBLIC_KEY_FILE"))
					setStoreType(8);
				else if (CParamValue.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
					setStoreType(9);
				else if (CParamValue.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
					setStoreType(10);
				else if (CParamValue.equalsIgnoreCase("P7BFILE"))
					setStoreType(11);
				else if (CParamValue.equalsIgnoreCase("P7BBLOB"))
					setStoreType(12);
				else if (CParamValue.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
					setStoreType(13);
				else if (CParamValue.equalsIgnoreCase("PPKFILE"))
					setStoreType(14);
				else if (CParamValue.equalsIgnoreCase("PPKBLOB"))
					setStoreType(15);
				else if (CParamValue.equalsIgnoreCase("XMLFILE"))
					setStoreType(16);
				else if (CParamValue.equalsIgnoreCase("XMLBLOB"))
					setStoreType(17);
				else
					throw new ConfigException("The Enum string value '" + CParamValue + "' is invalid.");
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getPrivateKeyAlias()
		{
			return (store.getCredentials().getFriendlyName());
		}

		public void setPrivateKeyAlias(java.lang.String CParamValue)
		{
			try
			{
				store.getCredentials().setCertAlias(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getPrivateKeyPassword()
		{
			return (store.getCredentials().getSubjectAltNames());
		}

		public java.lang.String getSubjectAltName()
		{
			return (store.getCredentials().getPublicKeyBits());
		}

		public java.lang.String getSubjectKeyId()
		{
			return (store.getCredentials().getPublicKeyAlgorithmOid());
		}

		public java.lang.String getAuthorityKeyId()
		{
			return (store.getCredentials().getPublicKeyParams());
		}

		public java.lang.String getCrlDistribution()
		{
			return (store.getCredentials().getKeyUsageText());
		}

		public int getCertificateVersion()
		{
			return (store.getCredentials().getKeyUsageMask());
		}

		public void setCertificateVersion(int CParamValue)
		{
			try
			{
				store.getCredentials().setKeyUsageBits(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String getPolicy()
		{
			return (store.getCredentials().getSubjectKeyId());
		}

		public java.lang.String getLocation()
		{
			return (store.getUser());
		}

		public void setLocation(java.lang.String CParamValue)
		{
			try
			{
				store.setUser(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void setCrlDistribution(java.lang.String CParamValue)
		{
			try
			{
				store.getCredentials().setSubjectAltNames(CParamValue);
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public java.lang.String config(java.lang.String CParamValue)
		{
			try
			{
				return (store.getProperty(CParamValue));
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void resetStore()
		{
			try
			{
				store.createType3();
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void reload()
		{
			try
			{
				store.createType1();
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void save()
		{
			try
			{
				store.reset();
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

		public void close()
		{
			try
			{
				if (store != null)
					store.close();
			}
			catch (ConfigException t)
			{
				throw new CodedRuntimeException(t);
			}
		}

}
