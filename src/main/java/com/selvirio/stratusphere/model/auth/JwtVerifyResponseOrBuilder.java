/*
 * Declares read access shared by a message and its builder: a validity flag, a token as a String
 * or as bytes, a long expiry, and an indexed JwtClaim list, also available as message-or-builder
 * views.
 */
package com.selvirio.stratusphere.model.auth;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface JwtVerifyResponseOrBuilder extends
    // @@protoc_insertion_point(interface_extends:JwtVerifyResponse)
    MessageOrBuilder {

  boolean getValid();

  String getToken();
  ByteString
      getTokenBytes();

  long getExpires();

  List<JwtClaim> 
      getClaimsList();
  JwtClaim getClaims(int index);
  int getClaimsCount();
  List<? extends JwtClaimOrBuilder> 
      getClaimsOrBuilderList();
  JwtClaimOrBuilder getClaimsOrBuilder(
      int index);
}
