/*
 * Static helpers that edit SIP messages built with the DsLibs SIP stack. They add an aai URI
 * parameter to an INVITE request URI or a Refer-To header, copy headers between messages, replace
 * or insert the SDP part of a MIME body, and add a boundary to a bare multipart/mixed
 * Content-Type. changeSDP and modifyContentType share the uniqueBoundary token. The first uses it
 * when it wraps a non-SDP body into a new multipart, and the second appends it to a Content-Type
 * that is exactly multipart/mixed.
 */
package com.cisco.jasmin.impl.util;

import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsg;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeContentManager;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeEntity;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeMultipartMixed;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContentTypeHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderInterface;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderList;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReferToHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipURL;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class HeaderUtils {

	private static final String ATTR_AAI = "aai";
	
	private static final String CONTENT_TYPE_MULTIPART_MIXED = "multipart/mixed";
	
	private static final String PARAM_UNIQUE_BOUNDARY = ";boundary=uniqueBoundary";
	
	public static final DsByteString UNIQUE_BOUNDARY = new DsByteString("uniqueBoundary");
	
	public static DsSipInviteMessage addAaiParameter(DsSipInviteMessage invitation, String extraPartyParam) {
		// A null, empty or whitespace-only value leaves the message alone; the parameter is only
		// set when the request URI is a DsSipURL, and the same invitation reference is returned in
		// every case.
		if (invitation == null || extraPartyParam == null
				|| extraPartyParam.trim().equals("")) {
			return invitation;
		}
		if (invitation.getURI() instanceof DsSipURL) {
			DsSipURL url = (DsSipURL) invitation.getURI();
			url.setParameter(new DsByteString(ATTR_AAI), new DsByteString(
					extraPartyParam));
		}
		return invitation;
	}

	public static DsSipReferToHeader addAaiParameter(DsSipReferToHeader referTo, String aai) {
		if (referTo == null || aai == null
				|| aai.trim().equals("")) {
			return referTo;
		}
		// A URI that is not a DsSipURL gets no parameter, and the header is returned unchanged.
		if (referTo.getURI() instanceof DsSipURL) {
			DsSipURL url = (DsSipURL) referTo.getURI();
			url.setParameter(new DsByteString(ATTR_AAI), new DsByteString(
					aai));
		}
		return referTo;
	}

	public static void addOtherHeaders(DsSipMessage invite,
			DsSipHeaderList listHeaders) {
		if (listHeaders == null || invite == null) {
			return;
		}
		// Headers are added to invite in the list's iteration order, except those whose header ID
		// appears in the case list below.
		Iterator<?> iter = listHeaders.iterator();
		while (iter.hasNext()) {
			DsSipHeaderInterface header = (DsSipHeaderInterface) iter.next();

			// headers with these ids are not copied
			switch (header.getHeaderID()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 25:
			case 43:
			case 54:
			case 56:
			case 59:
			case 60:
			case 62:
			case 87:
				break;
			default:
				invite.addHeader(header);
				break;
			}

		}
	}

	/**
	 * Builds a MIME body from the given body in which the SDP part is
	 * replaced by the given SDP message.
	 * 
	 * @param mimeBody -
	 *            the body whose SDP needs to be replaced
	 * @param newSdp -
	 *            the new SDP
	 * 
	 */
	public static DsMimeBody changeSDP(DsMimeBody mimeBody, DsSdpMsg newSdp)
			throws DsException {
		// return null if the MIME body or the SDP is null
		if (mimeBody == null || newSdp == null)
			return null;

		DsMimeBody mineNew;

		// The SDP case needs an exact content type match, while the multipart case only needs the
		// multipart type to occur somewhere in the value, so a type with parameters can still take
		// the multipart path.
		DsByteString typeHeader = mimeBody.getContainingEntityContentType();
		if (typeHeader.equals(DsMimeContentManager.MIME_MT_APPLICATION_SDP)) {
			// case 1: mimeBody is SDP only
			// create a new MIME containing only SDP and return it.
			DsMimeEntity sdpEntity = new DsMimeEntity(newSdp);
			sdpEntity.setBody(newSdp.toByteArray(),
					DsMimeContentManager.MIME_MT_APPLICATION_SDP);
			mineNew = sdpEntity.getMimeBodyValidate();
		} else if (typeHeader.indexOf(DsMimeContentManager.MIME_MT_MULTIPART_MIXED) != -1) {
			// The parts are rebuilt into a new multipart instead of being edited, and parseBody is
			// called on each one before its content type and body are read.
			DsMimeMultipartMixed mixbody = (DsMimeMultipartMixed) mimeBody;
			DsMimeMultipartMixed mixbody1 =  new DsMimeMultipartMixed();
			
			DsMimeEntity entity;
			
			DsMimeEntity newentity;

			int count = mixbody.getPartCount();
			DsByteString ctype = null;
			boolean isSDP = false;
			for (int i = 0; i < count; i++) {
				entity = mixbody.getPart(i);
				entity.parseBody(0);
				newentity = new DsMimeEntity();
				ctype = entity.getContentType();
				// Every SDP part receives the new SDP bytes, so a body with two SDP parts ends up
				// with two copies of newSdp; other parts are re-encoded under their own type.
				if (ctype.equals(DsMimeContentManager.MIME_MT_APPLICATION_SDP)) {
					newentity.setBody(newSdp.toByteArray(),
							DsMimeContentManager.MIME_MT_APPLICATION_SDP);
					isSDP = true;
				} else {
					newentity.setBody(entity.getMimeBody().encode().getBytes(),
							ctype);
				}
				mixbody1.addPart(newentity);
				// The source boundary is copied onto the new multipart, and setting it on each
				// pass writes the same value again.
				mixbody1.setBoundary(mixbody.getBoundary());
			}
			// multipart without SDP: append the new SDP as a part
			if (!isSDP) {
				// When no part was SDP, the new SDP is appended as the last part.
				DsMimeEntity sdpEntity = new DsMimeEntity();
				sdpEntity.setBody(newSdp.toByteArray(),
						DsMimeContentManager.MIME_MT_APPLICATION_SDP);
				mixbody1.addPart(sdpEntity);
				mixbody1.setBoundary(mixbody.getBoundary());
			}
			mineNew = mixbody1;

		} else {
			// other body: wrap the SDP and the original body into a multipart
			DsMimeMultipartMixed mixbody = new DsMimeMultipartMixed();
			DsMimeEntity sdpEntity = new DsMimeEntity();
			sdpEntity.setBody(newSdp
					.toByteArray(), DsMimeContentManager.MIME_MT_APPLICATION_SDP);
			// Here the SDP becomes the first part and the whole original body the second,
			// separated by uniqueBoundary.
			mixbody.addPart(sdpEntity);
			mixbody.setBoundary(UNIQUE_BOUNDARY);
			mixbody.addPart(mimeBody);
			mixbody.setBoundary(UNIQUE_BOUNDARY);
			mineNew = mixbody;
		}
		// Each branch assigns mineNew; if it were null, the SDP message itself would be returned
		// as the body.
		return mineNew != null ? mineNew : newSdp;
	}
	
	public static void modifyContentType(DsSipInviteMessage invite) throws DsSipParserException, DsSipParserListenerException {
		// Fetches the header with ID 25 and casts it to a Content-Type header; a missing header, a
		// null value or an empty string leaves the invite unchanged.
		DsSipContentTypeHeader ctHeader = (DsSipContentTypeHeader) invite.getHeaderValidate(25);
		if (ctHeader == null) {
			return;
		}
		
		DsByteString dsHeader = ctHeader.getValue();
		if (dsHeader == null) {
			return;
		}
		String strHeader = dsHeader.toString();
		if (StringUtils.isEmpty(strHeader)) {
			return;
		}
		// Only an exact "multipart/mixed" is changed, becoming
		// "multipart/mixed;boundary=uniqueBoundary"; a value that already carries parameters does
		// not equal the constant and is left as it is.
		if (strHeader.equals(CONTENT_TYPE_MULTIPART_MIXED)) {
			strHeader += PARAM_UNIQUE_BOUNDARY;
			ctHeader.setMediaType(new DsByteString(strHeader));
			invite.updateHeader(ctHeader);
		}
	}

}
