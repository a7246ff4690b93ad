/*
 * Reads an XML signature held as text in signatureNamespace and hands it to a Digester for
 * verification. verify loads the text into an XmlNode3 and copies the id, canonicalization and
 * signature algorithms, prefix list and signature value into TextBuilder fields. It collects one
 * XmlSignatureBuilder per Reference under SignedInfo, maps algorithm URIs to short names through
 * inherited helpers, logs the results and calls the verifier. The fields persist between calls, so
 * references accumulate unless a reset runs first.
 */
package LanneTro;

import java.util.Vector;

/**
 * Parse the signature element from an XML document.
 */
class XmlSignatureParser extends AlgorithmUriMapper
{
	/**
	 * Create a new instance of the signature parser.
	 */
	public XmlSignatureParser()
	{
		// Starts from the same defaults as reset, including a verifier reset.
		reset();
	}

	/**
	 * Reset the signature values to the defaults.
	 */
	@Override
	public void reset()
	{
		resetState(false);
	}

	/**
	 * Reset the signature values to the defaults.
	 */
	public void resetState(boolean skipVerifierReset)
	{
		signatureId.clear();
		// Default algorithm names, set before any document is read.
		canonicalizationMethod.set("C14N");
		signatureMethod.set("RSA-SHA1");
		signatureValue.clear();
		signatureNamespace.clear();
		references.clear();
		inclusiveNamespaces.clear();
		// Passing true clears every parsed value but keeps the verifier's state.
		if (!skipVerifierReset)
			verifier.reset();
	}

	/**
	 * Parse the signature element and pass it to the verifier.
	 */
	public void verify(ProgressTransformBase engine, CertificateInfo3 details)
	{
		XmlNode3 doc = new XmlNode3(null, new Object());
		notifyWarning("Parsing signature element:");
		notifyWarning(signatureNamespace.getValue());
		doc.setBuildDom(true);
		doc.load(signatureNamespace.getValue());
		copyPropertyIfPresent(doc, "/Signature", "id", signatureId);
		copyPropertyIfPresent(doc, "/Signature/SignedInfo/CanonicalizationMethod",
				"Algorithm", canonicalizationMethod);
		copyPropertyIfPresent(doc,
				"/Signature/SignedInfo/CanonicalizationMethod/InclusiveNamespaces",
				"PrefixList", inclusiveNamespaces);
		copyPropertyIfPresent(doc, "/Signature/SignedInfo/SignatureMethod", "Algorithm",
				signatureMethod);
		copyTypeIfPresent(doc, "/Signature/SignatureValue", signatureValue);
		// References are parsed after the top-level values, from the same loaded document.
		parseSignedInfo(doc);

		// The raw algorithm URIs read above are replaced in place by short names.
		canonicalUriToName(canonicalizationMethod.getValue(), canonicalizationMethod);
		signatureUriToName(signatureMethod.getValue(), signatureMethod);

		notifyWarning("Finished parsing signature element:");
		notifyWarning(concatText("SignatureId            =",
				signatureId.getValue()));
		notifyWarning(concatText("CanonicalizationMethod =",
				canonicalizationMethod.getValue()));
		notifyWarning(concatText("SignatureMethod        =",
				signatureMethod.getValue()));
		notifyWarning(concatText("SignatureValue         =",
				signatureValue.getValue()));
		logReferences();

		// The last flag is false only for HMAC-SHA1 signatures.
		verifier.verify(engine, doc, signatureNamespace.getValue(), "/Signature",
				details, !contains(
						signatureMethod.getValue(), "HMAC-SHA1"));
	}

	/**
	 * Log the references in the signature.
	 */
	public void logReferences()
	{
		// Logs the count first, then each reference under a zero-based index, so the first one is
		// Reference 0.
		notifyWarning(fillPlaceholderWithInt(
				"{0} references in the signature:", references.size()));
		for (int i = 0; i < references.size(); i++)
		{
			XmlSignatureBuilder builder = (XmlSignatureBuilder) references.get(i);
			notifyWarning(fillPlaceholderWithInt("Reference {0}:", i));
			notifyWarning(concatText("XMLElement      =",
					builder.getBaseUri()));
			notifyWarning(concatText("URI             =",
					builder.getReferenceUri()));
			notifyWarning(concatText("DigestAlgorithm =",
					builder.getCanonicalizationMethod()));
			notifyWarning(concatText("DigestValue     =",
					builder.getDigestMethod()));
			notifyWarning(concatText("Transforms      =",
					builder.getSignatureMethod()));
		}
	}

	/**
	 * Parse the SignedInfo portion of the signature.
	 */
	private void parseSignedInfo(XmlNode3 doc)
	{
		String path = "/Signature/SignedInfo";

		if (doc.hasPath(path))
		{
			doc.selectPath(path);
			int count = doc.getChildCount();
			for (int i = 0; i < count; i++)
			{
				// Reselected on every pass because the nested selectPath calls below move the
				// document's current node.
				doc.selectPath(path);
				// Only children matching Reference are processed; the rest are skipped.
				if (contains(getElementLocalName(doc, i), "Reference"))
				{
					XmlSignatureBuilder xmlBuilder = new XmlSignatureBuilder();
					TextBuilder currentPath = new TextBuilder();
					TextBuilder uriBuild = new TextBuilder();
					TextBuilder digestMethodBuild = new TextBuilder();
					TextBuilder digestValueBuild = new TextBuilder();
					TextBuilder signWithBuild = new TextBuilder();
					TextBuilder namespaceListBuild = new TextBuilder();
					TextBuilder enumBuild = new TextBuilder();
					TextBuilder digestListBuild = new TextBuilder();

					// buildPath gives a one-based index; for example, i = 0 yields
					// /Signature/SignedInfo/[1].
					currentPath.set(buildPath(path, "/", i));
					copyPropertyIfPresent(doc, currentPath.getValue(), "URI", uriBuild);
					copyPropertyIfPresent(doc, concatText(
							currentPath.getValue(), "/DigestMethod"), "Algorithm",
							digestMethodBuild);
					copyTypeIfPresent(doc, concatText(
							currentPath.getValue(), "/DigestValue"), digestValueBuild);
					// The DigestMethod URI is replaced in place by a short name.
					digestUriToName(
							digestMethodBuild.getValue(), digestMethodBuild);
					String transformsPath = concatText(
							currentPath.getValue(), "/Transforms");
					if (doc.hasPath(transformsPath))
					{
						doc.selectPath(transformsPath);
						int count2 = doc.getChildCount();
						for (int j = 0; j < count2; j++)
						{
							// Reselected for the same reason as in the outer loop, since the
							// transform lookups move the current node.
							doc.selectPath(concatText(
									currentPath.getValue(), "/Transforms"));
							if (contains(getElementLocalName(doc, j), "Transform"))
							{
								TextBuilder tempBuild = new TextBuilder();
								tempBuild.set(buildPath(currentPath
										.getValue(), "/Transforms/", j));
								doc.selectPath(tempBuild.getValue());
								copyPropertyIfPresent(doc, tempBuild.getValue(),
										"Algorithm", enumBuild);
								shortenTransformUri(enumBuild.getValue(),
										enumBuild);
								// Both lists get their comma together, so positions stay aligned.
								// For example, two transforms where only the second has a prefix
								// list give ",list" for the prefix lists.
								if (j > 0)
								{
									signWithBuild.append(",");
									namespaceListBuild.append(",");
								}
								signWithBuild.append(enumBuild.getValue());

								tempBuild.append("/InclusiveNamespaces");
								// Cleared before each lookup, so when no PrefixList is copied this
								// transform adds an empty entry.
								digestListBuild.clear();
								copyPropertyIfPresent(doc,
										tempBuild.getValue(), "PrefixList",
										digestListBuild);
								namespaceListBuild.append(digestListBuild.getValue());
							}
						}
					}
					// Each reference receives its URI, digest method name, digest value, joined
					// transform names and joined prefix lists, in this setter order.
					xmlBuilder.setReferenceUri(uriBuild.getValue());
					xmlBuilder.setCanonicalizationMethod(digestMethodBuild.getValue());
					xmlBuilder.setDigestMethod(digestValueBuild.getValue());
					xmlBuilder.setSignatureMethod(signWithBuild.getValue());
					xmlBuilder.setKeyInfo(namespaceListBuild.getValue());
					references.add(xmlBuilder);
				}
			}
		}
	}

	/**
	 * Get the local names from an XML document.
	 */
	private String getElementLocalName(XmlNode3 doc, int index)
	{
		// index is zero-based into the children of the currently selected node.
		XPathNode node = (XPathNode) doc.getChildren().get(index);
		tempBuffer.set(node.getTag());
		// Drops everything through the first colon, e.g. ds:Reference becomes Reference;
		// unprefixed tags pass through unchanged.
		int colonIndex = tempBuffer.indexOf(":");
		if (colonIndex >= 0)
			tempBuffer.removeStart(colonIndex + 1);
		return tempBuffer.getValue();
	}

	/**
	 * Build an XML path.
	 */
	private String buildPath(String path, String slash, int destIndex)
	{
		// Shares tempBuffer with getElementLocalName, so each call overwrites the result the
		// previous call left there.
		tempBuffer.set(path);
		tempBuffer.append(slash);
		tempBuffer.append("[");
		tempBuffer.appendInt(destIndex + 1);
		tempBuffer.append("]");
		return tempBuffer.getValue();
	}

	// Data members
	private TextBuilder tempBuffer             = new TextBuilder();

	/**
	 * Public fields that are read after verify runs.
	 */
	public TextBuilder  signatureId            = new TextBuilder();

	public TextBuilder  canonicalizationMethod = new TextBuilder();

	public TextBuilder  signatureMethod        = new TextBuilder();

	public TextBuilder  signatureValue         = new TextBuilder();

	/**
	 * Also the input: verify loads the signature XML text held here.
	 */
	public TextBuilder  signatureNamespace     = new TextBuilder();

	public TextBuilder  inclusiveNamespaces    = new TextBuilder();

	public Vector       references             = new Vector();

	/**
	 * Kept across resetState(true) calls; reset() and resetState(false) reset it.
	 */
	public Digester     verifier            = new Digester();
}
