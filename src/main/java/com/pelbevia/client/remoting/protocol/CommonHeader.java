/*
 * Defines two messages, Common and Sysinfo, that encode to and decode from the Protocol Buffers
 * binary format through the protobuf-java runtime. Common holds five int32 values. Sysinfo holds
 * six uint64 values, three uint32 values, one float and a repeated float list written in packed
 * form. Each message is immutable and is made in one of two ways: a Builder that is filled and
 * then built, or a static PARSER whose parsing constructor reads tags until the input ends and
 * keeps unrecognised fields so they are written back out. Both messages read their descriptors and
 * reflective accessor tables from static fields of the outer class, so the outer static
 * initializer has to run before either is used reflectively.
 */
package com.pelbevia.client.remoting.protocol;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Holder class that is never instantiated. Its static fields keep the file descriptor and, for
 * each nested message, a descriptor and an accessor table that the messages and their builders
 * share.
 */
public final class CommonHeader {
  private CommonHeader() {}
  /**
   * No extensions are declared for these messages, so the body adds nothing to the registry.
   * Callers can still hand any registry in without a special case.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Full-registry overload. It widens the registry to the lite type and delegates, so both
   * overloads behave the same way.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view implemented by both Common and Common.Builder. Code that only reads header
   * values can take a built message or a builder that is still being filled.
   */
  public interface CommonOrBuilder extends
      // @@protoc_insertion_point(interface_extends:Common)
      MessageOrBuilder {

    /**
     * <code>int32 protoType = 1;</code>
     */
    int getProtoType();

    /**
     * <code>int32 verNo = 2;</code>
     */
    int getVerNo();

    /**
     * <code>int32 commandType = 3;</code>
     */
    int getCommandType();

    /**
     * <code>int32 requestId = 4;</code>
     */
    int getRequestId();

    /**
     * <code>int32 resultCode = 5;</code>
     */
    int getResultCode();
  }
  /**
   * Protobuf type {@code Common}
   */
  public  static final class Common extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:Common)
      CommonOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use Common.newBuilder() to construct.
    private Common(GeneratedMessageV3.Builder<?> builder) {
      // Builder path. The superclass takes the builder's unknown fields, and buildPartial then
      // assigns each scalar field on the new instance.
      super(builder);
    }
    /**
     * All five fields keep the Java default of 0, which is also the proto3 default. This
     * constructor backs DEFAULT_INSTANCE and is the starting point of the parsing constructor.
     */
    private Common() {
    }

    /**
     * Lets the runtime create a fresh empty instance. The parameter only marks the call as
     * internal to the library.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new Common();
    }

    /**
     * Holds fields whose tags were not recognised during parsing. writeTo and getSerializedSize
     * include them, so unknown data survives a decode-and-encode round trip.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor used by PARSER. Each loop pass reads one tag: the field number shifted
     * left three bits, ORed with the wire type. For example, field 4 as a varint gives (4 << 3) |
     * 0 = 32. A field that appears more than once keeps its last value, because each case simply
     * overwrites the field.
     */
    private Common(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // A registry is required even though no extensions exist. A null registry fails before any
      // byte is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 once the input or the current limit is exhausted, and case 0 turns
          // that into the end of the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {

              protoType_ = input.readInt32();
              break;
            }
            case 16: {

              verNo_ = input.readInt32();
              break;
            }
            case 24: {

              commandType_ = input.readInt32();
              break;
            }
            case 32: {

              requestId_ = input.readInt32();
              break;
            }
            case 40: {

              resultCode_ = input.readInt32();
              break;
            }
            // Unrecognised tags go into unknownFields, and so does a known field number sent with
            // an unexpected wire type, such as field 1 as fixed32 (tag 13). parseUnknownField
            // returns false on an end-group tag, which also stops the loop.
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partly filled message travels with the exception, so Builder.mergeFrom can still
        // merge what was read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Plain I/O errors are wrapped, so callers of this constructor only ever see
        // InvalidProtocolBufferException, which also carries the unfinished message.
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike. Even an unfinished message therefore carries the
        // unknown fields read up to the point of failure.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * The lookup goes through a static field of the outer class, so the first call triggers the
     * outer static initializer if it has not run yet.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return CommonHeader.internal_static_Common_descriptor;
    }

    /**
     * Reflective access by field descriptor, such as getField or setField, goes through this
     * table. ensureFieldAccessorsInitialized binds it to the Common and Builder classes on first
     * use, finding methods by the names listed in the outer static block.
     */
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return CommonHeader.internal_static_Common_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Common.class, Builder.class);
    }

    /**
     * Field numbers are part of the wire format and are repeated in the tag constants of the
     * parsing switch, in writeTo and in hashCode. Changing one makes data written under the old
     * number decode as an unknown field.
     */
    public static final int PROTOTYPE_FIELD_NUMBER = 1;
    private int protoType_;
    /**
     * <code>int32 protoType = 1;</code>
     */
    public int getProtoType() {
      return protoType_;
    }

    public static final int VERNO_FIELD_NUMBER = 2;
    private int verNo_;
    /**
     * <code>int32 verNo = 2;</code>
     */
    public int getVerNo() {
      return verNo_;
    }

    public static final int COMMANDTYPE_FIELD_NUMBER = 3;
    private int commandType_;
    /**
     * <code>int32 commandType = 3;</code>
     */
    public int getCommandType() {
      return commandType_;
    }

    public static final int REQUESTID_FIELD_NUMBER = 4;
    private int requestId_;
    /**
     * <code>int32 requestId = 4;</code>
     */
    public int getRequestId() {
      return requestId_;
    }

    public static final int RESULTCODE_FIELD_NUMBER = 5;
    private int resultCode_;
    /**
     * <code>int32 resultCode = 5;</code>
     */
    public int getResultCode() {
      return resultCode_;
    }

    /**
     * Caches the isInitialized answer: -1 means not yet checked, 1 means initialized and 0 means
     * not initialized. No field is required, so the first call stores 1 and every later call
     * returns true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Fields are written in field-number order and only when non-zero, because proto3 treats 0 as
     * the default and omits it. A header whose five values are all 0 and that has no unknown
     * fields encodes to zero bytes. Unknown fields always come last.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (protoType_ != 0) {
        output.writeInt32(1, protoType_);
      }
      if (verNo_ != 0) {
        output.writeInt32(2, verNo_);
      }
      if (commandType_ != 0) {
        output.writeInt32(3, commandType_);
      }
      if (requestId_ != 0) {
        output.writeInt32(4, requestId_);
      }
      if (resultCode_ != 0) {
        output.writeInt32(5, resultCode_);
      }
      unknownFields.writeTo(output);
    }

    /**
     * Adds a tag byte plus the varint size of the value for each non-zero field, then caches the
     * total in memoizedSize, which is sound because the message never changes. For example,
     * protoType 1 and requestId 300 give (1+1) + (1+2) = 5 bytes. A negative int32 is
     * sign-extended and costs 10 bytes of value.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (protoType_ != 0) {
        size += CodedOutputStream.computeInt32Size(1, protoType_);
      }
      if (verNo_ != 0) {
        size += CodedOutputStream.computeInt32Size(2, verNo_);
      }
      if (commandType_ != 0) {
        size += CodedOutputStream.computeInt32Size(3, commandType_);
      }
      if (requestId_ != 0) {
        size += CodedOutputStream.computeInt32Size(4, requestId_);
      }
      if (resultCode_ != 0) {
        size += CodedOutputStream.computeInt32Size(5, resultCode_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Compares all five fields by value and then the unknown fields. An argument that is not a
     * Common goes to the superclass comparison instead.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof Common)) {
        return super.equals(obj);
      }
      Common other = (Common) obj;

      if (getProtoType()
          != other.getProtoType()) return false;
      if (getVerNo()
          != other.getVerNo()) return false;
      if (getCommandType()
          != other.getCommandType()) return false;
      if (getRequestId()
          != other.getRequestId()) return false;
      if (getResultCode()
          != other.getResultCode()) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Mixes in the descriptor, then each field number and value with fixed multipliers, then the
     * unknown fields. equals checks exactly these values, so equal messages hash alike. The result
     * is cached in memoizedHashCode, where 0 stands for not yet computed.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + PROTOTYPE_FIELD_NUMBER;
      hash = (53 * hash) + getProtoType();
      hash = (37 * hash) + VERNO_FIELD_NUMBER;
      hash = (53 * hash) + getVerNo();
      hash = (37 * hash) + COMMANDTYPE_FIELD_NUMBER;
      hash = (53 * hash) + getCommandType();
      hash = (37 * hash) + REQUESTID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestId();
      hash = (37 * hash) + RESULTCODE_FIELD_NUMBER;
      hash = (53 * hash) + getResultCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload for in-memory data hands the bytes to PARSER. PARSER builds the
     * message with the parsing constructor, checks isInitialized, and reports malformed data as
     * InvalidProtocolBufferException.
     */
    public static Common parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Common parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Common parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Common parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Common parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Common parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Reads until the end of the stream, so the stream must hold exactly one message.
     * parseWithIOException rethrows the underlying IOException rather than the wrapped protobuf
     * exception.
     */
    public static Common parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static Common parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then only that many bytes, so several messages can
     * follow one another on one stream. It returns null when the stream is already at its end.
     */
    public static Common parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static Common parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads from an existing coded stream at its current position and stops at that stream's end
     * or current limit.
     */
    public static Common parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static Common parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * New builders start from the default instance, so every field begins at 0.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Starts a builder from the prototype by merging it in, so only the prototype's non-zero
     * fields and its unknown fields are copied.
     */
    public static Builder newBuilder(Common prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a plain new builder and the merge is
      // skipped.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Creates a builder attached to a parent builder, so the builder's changes can be reported to
     * that parent through onChanged.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code Common}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:Common)
        CommonOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return CommonHeader.internal_static_Common_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return CommonHeader.internal_static_Common_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Common.class, Builder.class);
      }

      // Construct using com.pelbevia.client.remoting.protocol.CommonHeader.Common.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      /**
       * The superclass records the parent, which onChanged and onBuilt use to notify it.
       */
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Forcing builder initialization only matters for message-typed fields, and this message has
       * none, so the branch does nothing.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3.alwaysUseFieldBuilders) {
        }
      }
      /**
       * Resets every field to 0. super.clear also drops the unknown fields collected so far.
       */
      @Override
      public Builder clear() {
        super.clear();
        protoType_ = 0;

        verNo_ = 0;

        commandType_ = 0;

        requestId_ = 0;

        resultCode_ = 0;

        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return CommonHeader.internal_static_Common_descriptor;
      }

      @Override
      public Common getDefaultInstanceForType() {
        return Common.getDefaultInstance();
      }

      /**
       * isInitialized is always true for Common, so build returns the same message as
       * buildPartial.
       */
      @Override
      public Common build() {
        Common result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the builder's current values into a new message. The values are ints copied by
       * value, so later builder changes do not reach the built message. onBuilt marks the builder
       * clean, so its next change is reported to a parent builder, if one is attached.
       */
      @Override
      public Common buildPartial() {
        Common result = new Common(this);
        result.protoType_ = protoType_;
        result.verNo_ = verNo_;
        result.commandType_ = commandType_;
        result.requestId_ = requestId_;
        result.resultCode_ = resultCode_;
        onBuilt();
        return result;
      }

      /**
       * This override and the ones below only narrow the return type to Builder so chained calls
       * keep the concrete type. The behaviour is the superclass's.
       */
      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      /**
       * A Common argument takes the typed merge below. Any other message is merged reflectively by
       * the superclass, field by field through descriptors.
       */
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof Common) {
          return mergeFrom((Common)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Copies only non-zero fields, because proto3 cannot tell an explicit 0 from an unset field,
       * so a merge never resets a value to 0. For example, a builder with verNo 3 merged with a
       * message whose verNo is 0 keeps 3, while a message with verNo 7 replaces it. Unknown fields
       * are appended, and onChanged notifies any parent.
       */
      public Builder mergeFrom(Common other) {
        // Merging the default instance would copy nothing, so the method returns at once; the
        // check compares by identity.
        if (other == Common.getDefaultInstance()) return this;
        if (other.getProtoType() != 0) {
          setProtoType(other.getProtoType());
        }
        if (other.getVerNo() != 0) {
          setVerNo(other.getVerNo());
        }
        if (other.getCommandType() != 0) {
          setCommandType(other.getCommandType());
        }
        if (other.getRequestId() != 0) {
          setRequestId(other.getRequestId());
        }
        if (other.getResultCode() != 0) {
          setResultCode(other.getResultCode());
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      /**
       * No field is required, so a builder always counts as complete.
       */
      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses into a separate message and then merges that message in. The finally block also
       * merges when parsing fails, using the unfinished message taken from the exception, so
       * fields read before the error reach the builder before the exception is rethrown.
       * unwrapIOException restores an underlying IOException when that was the cause.
       */
      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        Common parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (Common) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      private int protoType_ ;
      /**
       * <code>int32 protoType = 1;</code>
       */
      public int getProtoType() {
        return protoType_;
      }
      /**
       * <code>int32 protoType = 1;</code>
       */
      public Builder setProtoType(int value) {

        // Accepts any int. onChanged tells a parent builder, if one is attached, that this builder
        // changed, and the method returns the builder for chaining.
        protoType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 protoType = 1;</code>
       */
      public Builder clearProtoType() {

        // Clearing stores 0, which has the same effect as never setting the field: writeTo omits
        // it and mergeFrom skips it.
        protoType_ = 0;
        onChanged();
        return this;
      }

      private int verNo_ ;
      /**
       * <code>int32 verNo = 2;</code>
       */
      public int getVerNo() {
        return verNo_;
      }
      /**
       * <code>int32 verNo = 2;</code>
       */
      public Builder setVerNo(int value) {

        verNo_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 verNo = 2;</code>
       */
      public Builder clearVerNo() {

        verNo_ = 0;
        onChanged();
        return this;
      }

      private int commandType_ ;
      /**
       * <code>int32 commandType = 3;</code>
       */
      public int getCommandType() {
        return commandType_;
      }
      /**
       * <code>int32 commandType = 3;</code>
       */
      public Builder setCommandType(int value) {

        commandType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 commandType = 3;</code>
       */
      public Builder clearCommandType() {

        commandType_ = 0;
        onChanged();
        return this;
      }

      private int requestId_ ;
      /**
       * <code>int32 requestId = 4;</code>
       */
      public int getRequestId() {
        return requestId_;
      }
      /**
       * <code>int32 requestId = 4;</code>
       */
      public Builder setRequestId(int value) {

        // Negative values are accepted, but each one takes 10 bytes on the wire because an int32
        // varint is sign-extended to 64 bits.
        requestId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 requestId = 4;</code>
       */
      public Builder clearRequestId() {

        requestId_ = 0;
        onChanged();
        return this;
      }

      private int resultCode_ ;
      /**
       * <code>int32 resultCode = 5;</code>
       */
      public int getResultCode() {
        return resultCode_;
      }
      /**
       * <code>int32 resultCode = 5;</code>
       */
      public Builder setResultCode(int value) {

        resultCode_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 resultCode = 5;</code>
       */
      public Builder clearResultCode() {

        resultCode_ = 0;
        onChanged();
        return this;
      }
      /**
       * Final overrides that narrow the return type. Handling of unknown fields is left to the
       * superclass.
       */
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:Common)
    }

    // @@protoc_insertion_point(class_scope:Common)
    private static final Common DEFAULT_INSTANCE;
    static {
      // The single shared empty Common. newBuilder, toBuilder, getDefaultInstance and mergeFrom
      // all rely on it, and the last two compare against it by identity.
      DEFAULT_INSTANCE = new Common();
    }

    public static Common getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Stateless parser shared by every parse entry point. parsePartialFrom builds the message
     * through the parsing constructor, and the inherited parseFrom methods add the isInitialized
     * check on top.
     */
    private static final Parser<Common>
        PARSER = new AbstractParser<Common>() {
      @Override
      public Common parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new Common(input, extensionRegistry);
      }
    };

    /**
     * Exposes the same shared parser to code that works with a Parser object instead of the static
     * parseFrom methods.
     */
    public static Parser<Common> parser() {
      return PARSER;
    }

    @Override
    public Parser<Common> getParserForType() {
      return PARSER;
    }

    @Override
    public Common getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view for Sysinfo and its builder. uint64 fields come back as Java long and uint32
   * fields as Java int, so values above the signed maximum appear negative. For example, a uint32
   * of 4294967295 is returned as -1.
   */
  public interface SysinfoOrBuilder extends
      // @@protoc_insertion_point(interface_extends:Sysinfo)
      MessageOrBuilder {

    /**
     * <code>uint64 totalMemorySize = 1;</code>
     */
    long getTotalMemorySize();

    /**
     * <code>uint64 freeMemorySize = 2;</code>
     */
    long getFreeMemorySize();

    /**
     * <code>uint64 txflow = 3;</code>
     */
    long getTxflow();

    /**
     * <code>uint64 rxflow = 4;</code>
     */
    long getRxflow();

    /**
     * <code>uint64 totalDiskSize = 5;</code>
     */
    long getTotalDiskSize();

    /**
     * <code>uint64 freeDiskSize = 6;</code>
     */
    long getFreeDiskSize();

    /**
     * <code>uint32 uptime = 7;</code>
     */
    int getUptime();

    /**
     * <code>float cpuOccupy = 8;</code>
     */
    float getCpuOccupy();

    /**
     * <code>uint32 processState = 9;</code>
     */
    int getProcessState();

    /**
     * <code>uint32 cpuNum = 10;</code>
     */
    int getCpuNum();

    /**
     * <code>repeated float loadavg = 11;</code>
     */
    List<Float> getLoadavgList();
    /**
     * <code>repeated float loadavg = 11;</code>
     */
    int getLoadavgCount();
    /**
     * <code>repeated float loadavg = 11;</code>
     */
    float getLoadavg(int index);
  }
  /**
   * Protobuf type {@code Sysinfo}
   */
  public  static final class Sysinfo extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:Sysinfo)
      SysinfoOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use Sysinfo.newBuilder() to construct.
    private Sysinfo(GeneratedMessageV3.Builder<?> builder) {
      // The builder's unknown fields become this message's. buildPartial then assigns every field,
      // including the loadavg list.
      super(builder);
    }
    private Sysinfo() {
      // loadavg_ starts as the shared empty float list, so a fresh message has an empty list
      // without allocating a new one.
      loadavg_ = emptyFloatList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new Sysinfo();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor for Sysinfo. mutable_bitField0_ bit 0x1 records whether loadavg_ has
     * been replaced by a new growable list during this parse. Until then, loadavg_ still points at
     * the shared empty list and must not be appended to.
     */
    private Sysinfo(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {

              // Tags 8 through 48 are fields 1 to 6 as varints, for example (6 << 3) | 0 = 48.
              // Each uint64 is read into a long bit for bit.
              totalMemorySize_ = input.readUInt64();
              break;
            }
            case 16: {

              freeMemorySize_ = input.readUInt64();
              break;
            }
            case 24: {

              txflow_ = input.readUInt64();
              break;
            }
            case 32: {

              rxflow_ = input.readUInt64();
              break;
            }
            case 40: {

              totalDiskSize_ = input.readUInt64();
              break;
            }
            case 48: {

              freeDiskSize_ = input.readUInt64();
              break;
            }
            case 56: {

              uptime_ = input.readUInt32();
              break;
            }
            case 69: {

              // Tag 69 is field 8 with wire type 5, (8 << 3) | 5, which is a fixed 4-byte float
              // rather than a varint.
              cpuOccupy_ = input.readFloat();
              break;
            }
            case 72: {

              processState_ = input.readUInt32();
              break;
            }
            case 80: {

              cpuNum_ = input.readUInt32();
              break;
            }
            case 90: {
              // Tag 90 is field 11 with wire type 2, (11 << 3) | 2: the packed form, a varint byte
              // length followed by back-to-back 4-byte floats. pushLimit makes getBytesUntilLimit
              // count down to the end of that block, so a 12-byte block yields 3 floats. popLimit
              // then restores the outer limit.
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              // A new list is made only when the block is non-empty and no list exists yet. An
              // empty packed block therefore leaves the shared empty list in place, and a second
              // block appends to the list the first one created.
              if (((mutable_bitField0_ & 0x00000001) == 0) && input.getBytesUntilLimit() > 0) {
                loadavg_ = newFloatList();
                mutable_bitField0_ |= 0x00000001;
              }
              while (input.getBytesUntilLimit() > 0) {
                loadavg_.addFloat(input.readFloat());
              }
              input.popLimit(limit);
              break;
            }
            case 93: {
              // Tag 93 is field 11 with wire type 5, (11 << 3) | 5: the unpacked form, one float
              // per tag. Packed and unpacked entries may be mixed in one input, and all of them
              // append to the same list in arrival order.
              if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                loadavg_ = newFloatList();
                mutable_bitField0_ |= 0x00000001;
              }
              loadavg_.addFloat(input.readFloat());
              break;
            }
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // The list is frozen only when this parse created it, so the message handed out cannot be
        // changed through getLoadavgList.
        if (((mutable_bitField0_ & 0x00000001) != 0)) {
          loadavg_.makeImmutable();
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return CommonHeader.internal_static_Sysinfo_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return CommonHeader.internal_static_Sysinfo_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Sysinfo.class, Builder.class);
    }

    /**
     * Field numbers for Sysinfo are hardcoded in the parsing switch, in writeTo and in hashCode,
     * and so must stay in step with these constants.
     */
    public static final int TOTALMEMORYSIZE_FIELD_NUMBER = 1;
    private long totalMemorySize_;
    /**
     * <code>uint64 totalMemorySize = 1;</code>
     */
    public long getTotalMemorySize() {
      return totalMemorySize_;
    }

    public static final int FREEMEMORYSIZE_FIELD_NUMBER = 2;
    private long freeMemorySize_;
    /**
     * <code>uint64 freeMemorySize = 2;</code>
     */
    public long getFreeMemorySize() {
      return freeMemorySize_;
    }

    public static final int TXFLOW_FIELD_NUMBER = 3;
    private long txflow_;
    /**
     * <code>uint64 txflow = 3;</code>
     */
    public long getTxflow() {
      return txflow_;
    }

    public static final int RXFLOW_FIELD_NUMBER = 4;
    private long rxflow_;
    /**
     * <code>uint64 rxflow = 4;</code>
     */
    public long getRxflow() {
      return rxflow_;
    }

    public static final int TOTALDISKSIZE_FIELD_NUMBER = 5;
    private long totalDiskSize_;
    /**
     * <code>uint64 totalDiskSize = 5;</code>
     */
    public long getTotalDiskSize() {
      return totalDiskSize_;
    }

    public static final int FREEDISKSIZE_FIELD_NUMBER = 6;
    private long freeDiskSize_;
    /**
     * <code>uint64 freeDiskSize = 6;</code>
     */
    public long getFreeDiskSize() {
      return freeDiskSize_;
    }

    public static final int UPTIME_FIELD_NUMBER = 7;
    private int uptime_;
    /**
     * <code>uint32 uptime = 7;</code>
     */
    public int getUptime() {
      return uptime_;
    }

    public static final int CPUOCCUPY_FIELD_NUMBER = 8;
    private float cpuOccupy_;
    /**
     * <code>float cpuOccupy = 8;</code>
     */
    public float getCpuOccupy() {
      return cpuOccupy_;
    }

    public static final int PROCESSSTATE_FIELD_NUMBER = 9;
    private int processState_;
    /**
     * <code>uint32 processState = 9;</code>
     */
    public int getProcessState() {
      return processState_;
    }

    public static final int CPUNUM_FIELD_NUMBER = 10;
    private int cpuNum_;
    /**
     * <code>uint32 cpuNum = 10;</code>
     */
    public int getCpuNum() {
      return cpuNum_;
    }

    public static final int LOADAVG_FIELD_NUMBER = 11;
    /**
     * Holds either the shared empty list or a list frozen at the end of parsing or in
     * Builder.buildPartial. getLoadavgList returns it directly, without copying.
     */
    private Internal.FloatList loadavg_;
    /**
     * <code>repeated float loadavg = 11;</code>
     */
    public List<Float>
        getLoadavgList() {
      return loadavg_;
    }
    /**
     * <code>repeated float loadavg = 11;</code>
     */
    public int getLoadavgCount() {
      return loadavg_.size();
    }
    /**
     * <code>repeated float loadavg = 11;</code>
     */
    public float getLoadavg(int index) {
      // An index outside 0 to getLoadavgCount() - 1 makes the list throw
      // IndexOutOfBoundsException.
      return loadavg_.getFloat(index);
    }
    /**
     * Byte length of the packed loadavg payload. getSerializedSize sets it and writeTo reads it
     * for the length prefix, and it stays -1 until the size has first been computed.
     */
    private int loadavgMemoizedSerializedSize = -1;

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Called first, with its result ignored, because it fills loadavgMemoizedSerializedSize,
      // which the packed length prefix below needs.
      getSerializedSize();
      if (totalMemorySize_ != 0L) {
        output.writeUInt64(1, totalMemorySize_);
      }
      if (freeMemorySize_ != 0L) {
        output.writeUInt64(2, freeMemorySize_);
      }
      if (txflow_ != 0L) {
        output.writeUInt64(3, txflow_);
      }
      if (rxflow_ != 0L) {
        output.writeUInt64(4, rxflow_);
      }
      if (totalDiskSize_ != 0L) {
        output.writeUInt64(5, totalDiskSize_);
      }
      if (freeDiskSize_ != 0L) {
        output.writeUInt64(6, freeDiskSize_);
      }
      if (uptime_ != 0) {
        output.writeUInt32(7, uptime_);
      }
      if (cpuOccupy_ != 0F) {
        output.writeFloat(8, cpuOccupy_);
      }
      if (processState_ != 0) {
        output.writeUInt32(9, processState_);
      }
      if (cpuNum_ != 0) {
        output.writeUInt32(10, cpuNum_);
      }
      // A non-empty list is written in packed form: the raw tag 90, the payload length, then each
      // float without a tag. For an empty list nothing is written, since the loop below runs zero
      // times.
      if (getLoadavgList().size() > 0) {
        output.writeUInt32NoTag(90);
        output.writeUInt32NoTag(loadavgMemoizedSerializedSize);
      }
      for (int i = 0; i < loadavg_.size(); i++) {
        output.writeFloatNoTag(loadavg_.getFloat(i));
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // Scalars follow the same rule as in Common: only non-zero values count, each as a tag byte
      // plus its value. A uint64 with the top bit set, which Java shows as negative, costs 10
      // bytes of value.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (totalMemorySize_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(1, totalMemorySize_);
      }
      if (freeMemorySize_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(2, freeMemorySize_);
      }
      if (txflow_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(3, txflow_);
      }
      if (rxflow_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(4, rxflow_);
      }
      if (totalDiskSize_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(5, totalDiskSize_);
      }
      if (freeDiskSize_ != 0L) {
        size += CodedOutputStream
          .computeUInt64Size(6, freeDiskSize_);
      }
      if (uptime_ != 0) {
        size += CodedOutputStream
          .computeUInt32Size(7, uptime_);
      }
      // A float always costs its one-byte tag plus 4 bytes, whatever its value, so a non-zero
      // cpuOccupy adds 5 bytes.
      if (cpuOccupy_ != 0F) {
        size += CodedOutputStream
          .computeFloatSize(8, cpuOccupy_);
      }
      if (processState_ != 0) {
        size += CodedOutputStream
          .computeUInt32Size(9, processState_);
      }
      if (cpuNum_ != 0) {
        size += CodedOutputStream
          .computeUInt32Size(10, cpuNum_);
      }
      {
        // Packed list size is 4 bytes per float, plus one byte for tag 90 and the varint length
        // when the list is non-empty. Three values give 12 + 1 + 1 = 14 bytes. Forty values give
        // 160 + 1 + 2 = 163 bytes, because 160 needs a two-byte varint.
        int dataSize = 0;
        dataSize = 4 * getLoadavgList().size();
        size += dataSize;
        if (!getLoadavgList().isEmpty()) {
          size += 1;
          size += CodedOutputStream
              .computeInt32SizeNoTag(dataSize);
        }
        // Stored even for an empty list; it is then 0, and writeTo does not use it.
        loadavgMemoizedSerializedSize = dataSize;
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof Sysinfo)) {
        return super.equals(obj);
      }
      Sysinfo other = (Sysinfo) obj;

      if (getTotalMemorySize()
          != other.getTotalMemorySize()) return false;
      if (getFreeMemorySize()
          != other.getFreeMemorySize()) return false;
      if (getTxflow()
          != other.getTxflow()) return false;
      if (getRxflow()
          != other.getRxflow()) return false;
      if (getTotalDiskSize()
          != other.getTotalDiskSize()) return false;
      if (getFreeDiskSize()
          != other.getFreeDiskSize()) return false;
      if (getUptime()
          != other.getUptime()) return false;
      // cpuOccupy is compared by bit pattern, so any two NaN values compare equal, while 0.0 and
      // -0.0 do not. loadavg is compared as lists, element by element and in order.
      if (Float.floatToIntBits(getCpuOccupy())
          != Float.floatToIntBits(
              other.getCpuOccupy())) return false;
      if (getProcessState()
          != other.getProcessState()) return false;
      if (getCpuNum()
          != other.getCpuNum()) return false;
      if (!getLoadavgList()
          .equals(other.getLoadavgList())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + TOTALMEMORYSIZE_FIELD_NUMBER;
      // Each long is folded to an int with Internal.hashLong and the float through its bit
      // pattern, matching how equals compares them.
      hash = (53 * hash) + Internal.hashLong(
          getTotalMemorySize());
      hash = (37 * hash) + FREEMEMORYSIZE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getFreeMemorySize());
      hash = (37 * hash) + TXFLOW_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTxflow());
      hash = (37 * hash) + RXFLOW_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getRxflow());
      hash = (37 * hash) + TOTALDISKSIZE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTotalDiskSize());
      hash = (37 * hash) + FREEDISKSIZE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getFreeDiskSize());
      hash = (37 * hash) + UPTIME_FIELD_NUMBER;
      hash = (53 * hash) + getUptime();
      hash = (37 * hash) + CPUOCCUPY_FIELD_NUMBER;
      hash = (53 * hash) + Float.floatToIntBits(
          getCpuOccupy());
      hash = (37 * hash) + PROCESSSTATE_FIELD_NUMBER;
      hash = (53 * hash) + getProcessState();
      hash = (37 * hash) + CPUNUM_FIELD_NUMBER;
      hash = (53 * hash) + getCpuNum();
      // loadavg is mixed in only when it is non-empty, so an empty list adds nothing to the hash.
      if (getLoadavgCount() > 0) {
        hash = (37 * hash) + LOADAVG_FIELD_NUMBER;
        hash = (53 * hash) + getLoadavgList().hashCode();
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Same entry points as Common's, all going through Sysinfo's PARSER and failing the same way
     * on malformed data.
     */
    public static Sysinfo parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Sysinfo parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Sysinfo parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Sysinfo parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Sysinfo parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Sysinfo parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Sysinfo parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static Sysinfo parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static Sysinfo parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static Sysinfo parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static Sysinfo parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static Sysinfo parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(Sysinfo prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a plain new builder and the merge is
      // skipped.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code Sysinfo}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:Sysinfo)
        SysinfoOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return CommonHeader.internal_static_Sysinfo_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return CommonHeader.internal_static_Sysinfo_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Sysinfo.class, Builder.class);
      }

      // Construct using com.pelbevia.client.remoting.protocol.CommonHeader.Sysinfo.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3.alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // Besides zeroing the scalars, it puts back the shared empty list and clears bit 0x1, so
        // the next add makes a new list instead of writing into a shared one.
        super.clear();
        totalMemorySize_ = 0L;

        freeMemorySize_ = 0L;

        txflow_ = 0L;

        rxflow_ = 0L;

        totalDiskSize_ = 0L;

        freeDiskSize_ = 0L;

        uptime_ = 0;

        cpuOccupy_ = 0F;

        processState_ = 0;

        cpuNum_ = 0;

        loadavg_ = emptyFloatList();
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return CommonHeader.internal_static_Sysinfo_descriptor;
      }

      @Override
      public Sysinfo getDefaultInstanceForType() {
        return Sysinfo.getDefaultInstance();
      }

      @Override
      public Sysinfo build() {
        Sysinfo result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public Sysinfo buildPartial() {
        // Scalars are copied by value. The loadavg list is not copied: if the builder owns a
        // growable list, that list is frozen and handed to the message.
        Sysinfo result = new Sysinfo(this);
        int from_bitField0_ = bitField0_;
        result.totalMemorySize_ = totalMemorySize_;
        result.freeMemorySize_ = freeMemorySize_;
        result.txflow_ = txflow_;
        result.rxflow_ = rxflow_;
        result.totalDiskSize_ = totalDiskSize_;
        result.freeDiskSize_ = freeDiskSize_;
        result.uptime_ = uptime_;
        result.cpuOccupy_ = cpuOccupy_;
        result.processState_ = processState_;
        result.cpuNum_ = cpuNum_;
        if (((bitField0_ & 0x00000001) != 0)) {
          loadavg_.makeImmutable();
          // Clearing bit 0x1 after freezing makes the builder's next write copy the list first, so
          // the built message never changes afterwards.
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.loadavg_ = loadavg_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof Sysinfo) {
          return mergeFrom((Sysinfo)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(Sysinfo other) {
        // Scalars merge as in Common, and zeros are skipped. The list is appended to, never
        // replaced. For example, a builder holding [1.0] merged with [2.0, 3.0] ends with [1.0,
        // 2.0, 3.0].
        if (other == Sysinfo.getDefaultInstance()) return this;
        if (other.getTotalMemorySize() != 0L) {
          setTotalMemorySize(other.getTotalMemorySize());
        }
        if (other.getFreeMemorySize() != 0L) {
          setFreeMemorySize(other.getFreeMemorySize());
        }
        if (other.getTxflow() != 0L) {
          setTxflow(other.getTxflow());
        }
        if (other.getRxflow() != 0L) {
          setRxflow(other.getRxflow());
        }
        if (other.getTotalDiskSize() != 0L) {
          setTotalDiskSize(other.getTotalDiskSize());
        }
        if (other.getFreeDiskSize() != 0L) {
          setFreeDiskSize(other.getFreeDiskSize());
        }
        if (other.getUptime() != 0) {
          setUptime(other.getUptime());
        }
        if (other.getCpuOccupy() != 0F) {
          setCpuOccupy(other.getCpuOccupy());
        }
        if (other.getProcessState() != 0) {
          setProcessState(other.getProcessState());
        }
        if (other.getCpuNum() != 0) {
          setCpuNum(other.getCpuNum());
        }
        if (!other.loadavg_.isEmpty()) {
          // With an empty builder list, the other message's list is adopted by reference and bit
          // 0x1 is cleared, so a later write copies it first. Otherwise the builder's list is made
          // writable and the other values are added after its own.
          if (loadavg_.isEmpty()) {
            loadavg_ = other.loadavg_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureLoadavgIsMutable();
            loadavg_.addAll(other.loadavg_);
          }
          onChanged();
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        Sysinfo parsedMessage = null;
        try {
          // Same partial-merge behaviour as Common's builder: fields read before a parse error are
          // still merged before the exception is rethrown.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (Sysinfo) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x1 set means loadavg_ is a list this builder created and may modify. When the bit is
       * clear, the list may be shared with the empty list or with a built or merged message, and
       * it must be copied before any change.
       */
      private int bitField0_;

      private long totalMemorySize_ ;
      /**
       * <code>uint64 totalMemorySize = 1;</code>
       */
      public long getTotalMemorySize() {
        return totalMemorySize_;
      }
      /**
       * <code>uint64 totalMemorySize = 1;</code>
       */
      public Builder setTotalMemorySize(long value) {

        // The long holds the uint64 bits unchanged. Negative values stand for values at or above
        // 2^63 and take 10 bytes on the wire.
        totalMemorySize_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>uint64 totalMemorySize = 1;</code>
       */
      public Builder clearTotalMemorySize() {

        totalMemorySize_ = 0L;
        onChanged();
        return this;
      }

      private long freeMemorySize_ ;
      /**
       * <code>uint64 freeMemorySize = 2;</code>
       */
      public long getFreeMemorySize() {
        return freeMemorySize_;
      }
      /**
       * <code>uint64 freeMemorySize = 2;</code>
       */
      public Builder setFreeMemorySize(long value) {

        freeMemorySize_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>uint64 freeMemorySize = 2;</code>
       */
      public Builder clearFreeMemorySize() {

        freeMemorySize_ = 0L;
        onChanged();
        return this;
      }

      private long txflow_ ;
      /**
       * <code>uint64 txflow = 3;</code>
       */
      public long getTxflow() {
        return txflow_;
      }
      /**
       * <code>uint64 txflow = 3;</code>
       */
      public Builder setTxflow(long value) {

        txflow_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>uint64 txflow = 3;</code>
       */
      public Builder clearTxflow() {

        txflow_ = 0L;
        onChanged();
        return this;
      }

      private long rxflow_ ;
      /**
       * <code>uint64 rxflow = 4;</code>
       */
      public long getRxflow() {
        return rxflow_;
      }
      /**
       * <code>uint64 rxflow = 4;</code>
       */
      public Builder setRxflow(long value) {

        rxflow_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>uint64 rxflow = 4;</code>
       */
      public Builder clearRxflow() {

        rxflow_ = 0L;
        onChanged();
        return this;
      }

      private long totalDiskSize_ ;
      /**
       * <code>uint64 totalDiskSize = 5;</code>
       */
      public long getTotalDiskSize() {
        return totalDiskSize_;
      }
      /**
       * <code>uint64 totalDiskSize = 5;</code>
       */
      public Builder setTotalDiskSize(long value) {

        totalDiskSize_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>uint64 totalDiskSize = 5;</code>
       */
      public Builder clearTotalDiskSize() {

        totalDiskSize_ = 0L;
        onChanged();
        return this;
      }

      private long freeDiskSize_ ;
      /**
       * <code>uint64 freeDiskSize = 6;</code>
       */
      public long getFreeDiskSize() {
        return freeDiskSize_;
      }
      /**
       * <code>uint64 freeDiskSize = 6;</code>
       */
      public Builder setFreeDiskSize(long value) {

        freeDiskSize_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>uint64 freeDiskSize = 6;</code>
       */
      public Builder clearFreeDiskSize() {

        freeDiskSize_ = 0L;
        onChanged();
        return this;
      }

      private int uptime_ ;
      /**
       * <code>uint32 uptime = 7;</code>
       */
      public int getUptime() {
        return uptime_;
      }
      /**
       * <code>uint32 uptime = 7;</code>
       */
      public Builder setUptime(int value) {

        // The int holds the uint32 bits. For example, -1 is written as 4294967295 and read back as
        // -1.
        uptime_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>uint32 uptime = 7;</code>
       */
      public Builder clearUptime() {

        uptime_ = 0;
        onChanged();
        return this;
      }

      private float cpuOccupy_ ;
      /**
       * <code>float cpuOccupy = 8;</code>
       */
      public float getCpuOccupy() {
        return cpuOccupy_;
      }
      /**
       * <code>float cpuOccupy = 8;</code>
       */
      public Builder setCpuOccupy(float value) {

        cpuOccupy_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>float cpuOccupy = 8;</code>
       */
      public Builder clearCpuOccupy() {

        cpuOccupy_ = 0F;
        onChanged();
        return this;
      }

      private int processState_ ;
      /**
       * <code>uint32 processState = 9;</code>
       */
      public int getProcessState() {
        return processState_;
      }
      /**
       * <code>uint32 processState = 9;</code>
       */
      public Builder setProcessState(int value) {

        processState_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>uint32 processState = 9;</code>
       */
      public Builder clearProcessState() {

        processState_ = 0;
        onChanged();
        return this;
      }

      private int cpuNum_ ;
      /**
       * <code>uint32 cpuNum = 10;</code>
       */
      public int getCpuNum() {
        return cpuNum_;
      }
      /**
       * <code>uint32 cpuNum = 10;</code>
       */
      public Builder setCpuNum(int value) {

        cpuNum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>uint32 cpuNum = 10;</code>
       */
      public Builder clearCpuNum() {

        cpuNum_ = 0;
        onChanged();
        return this;
      }

      /**
       * Starts as the shared empty list. ensureLoadavgIsMutable replaces it with a private copy on
       * the first write.
       */
      private Internal.FloatList loadavg_ = emptyFloatList();
      /**
       * Copy-on-write guard, called before every in-place change to the list, so a list shared
       * with a message or with the empty list is never modified. mutableCopy keeps the current
       * values.
       */
      private void ensureLoadavgIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          loadavg_ = mutableCopy(loadavg_);
          bitField0_ |= 0x00000001;
         }
      }
      /**
       * <code>repeated float loadavg = 11;</code>
       */
      public List<Float>
          getLoadavgList() {
        // While the builder owns the list, callers get an unmodifiable view so they cannot change
        // it without going through onChanged. A list the builder does not own is returned as is.
        return ((bitField0_ & 0x00000001) != 0) ?
                 Collections.unmodifiableList(loadavg_) : loadavg_;
      }
      /**
       * <code>repeated float loadavg = 11;</code>
       */
      public int getLoadavgCount() {
        return loadavg_.size();
      }
      /**
       * <code>repeated float loadavg = 11;</code>
       */
      public float getLoadavg(int index) {
        return loadavg_.getFloat(index);
      }
      /**
       * <code>repeated float loadavg = 11;</code>
       */
      public Builder setLoadavg(
          int index, float value) {
        // Replaces an existing element. The index must be below getLoadavgCount(), so this method
        // cannot extend the list.
        ensureLoadavgIsMutable();
        loadavg_.setFloat(index, value);
        onChanged();
        return this;
      }
      /**
       * <code>repeated float loadavg = 11;</code>
       */
      public Builder addLoadavg(float value) {
        ensureLoadavgIsMutable();
        loadavg_.addFloat(value);
        onChanged();
        return this;
      }
      /**
       * <code>repeated float loadavg = 11;</code>
       */
      public Builder addAllLoadavg(
          Iterable<? extends Float> values) {
        // Makes the list writable first, then appends each value in iteration order after the
        // current elements.
        ensureLoadavgIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, loadavg_);
        onChanged();
        return this;
      }
      /**
       * <code>repeated float loadavg = 11;</code>
       */
      public Builder clearLoadavg() {
        // Drops the list reference instead of emptying the list in place, since a built message
        // may share the old list.
        loadavg_ = emptyFloatList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:Sysinfo)
    }

    // @@protoc_insertion_point(class_scope:Sysinfo)
    private static final Sysinfo DEFAULT_INSTANCE;
    static {
      // Empty message with every scalar at 0 and the shared empty loadavg list; builders start
      // from it and mergeFrom compares against it by identity.
      DEFAULT_INSTANCE = new Sysinfo();
    }

    public static Sysinfo getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final Parser<Sysinfo>
        PARSER = new AbstractParser<Sysinfo>() {
      @Override
      public Sysinfo parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Builds through the parsing constructor. The inherited parseFrom methods add the
        // isInitialized check, which always passes here.
        return new Sysinfo(input, extensionRegistry);
      }
    };

    public static Parser<Sysinfo> parser() {
      return PARSER;
    }

    @Override
    public Parser<Sysinfo> getParserForType() {
      return PARSER;
    }

    @Override
    public Sysinfo getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Descriptor and accessor-table slots for each message. They are assigned once in the static
   * block below and read by both the messages and their builders.
   */
  private static final Descriptors.Descriptor
    internal_static_Common_descriptor;
  private static final
    GeneratedMessageV3.FieldAccessorTable
      internal_static_Common_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_Sysinfo_descriptor;
  private static final
    GeneratedMessageV3.FieldAccessorTable
      internal_static_Sysinfo_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the file descriptor built in the static block below. Both message descriptors are
    // taken from it.
    return descriptor;
  }
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized file description is kept as string chunks joined at compile time. Its field
    // names, numbers and types must agree with what the parsing and writing code above hardcodes.
    String[] descriptorData = {
      "\n\014Common.proto\"f\n\006Common\022\021\n\tprotoType\030\001 " +
      "\001(\005\022\r\n\005verNo\030\002 \001(\005\022\023\n\013commandType\030\003 \001(\005" +
      "\022\021\n\trequestId\030\004 \001(\005\022\022\n\nresultCode\030\005 \001(\005" +
      "\"\341\001\n\007Sysinfo\022\027\n\017totalMemorySize\030\001 \001(\004\022\026\n" +
      "\016freeMemorySize\030\002 \001(\004\022\016\n\006txflow\030\003 \001(\004\022\016\n" +
      "\006rxflow\030\004 \001(\004\022\025\n\rtotalDiskSize\030\005 \001(\004\022\024\n\f" +
      "freeDiskSize\030\006 \001(\004\022\016\n\006uptime\030\007 \001(\r\022\021\n\tcpu" +
      "Occupy\030\010 \001(\002\022\024\n\014processState\030\t \001(\r\022\016\n\006cpu" +
      "Num\030\n \001(\r\022\017\n\007loadavg\030\013 \003(\002B\016B\014CommonHead" +
      "erb\006proto3"
    };
    // Builds the file descriptor from that data. The empty array means the file depends on no
    // other descriptor files.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    // Message types are taken by position, so index 0 must be Common and index 1 must be Sysinfo
    // in the data above.
    internal_static_Common_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // These names are combined with prefixes such as get, set and clear to find accessor methods
    // by reflection. They must match the method names in Common and its builder, or reflective
    // access breaks.
    internal_static_Common_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_Common_descriptor,
        new String[] { "ProtoType", "VerNo", "CommandType", "RequestId", "ResultCode", });
    internal_static_Sysinfo_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // The same is done for Sysinfo. Loadavg, being repeated, is resolved through its List, Count,
    // indexed get, set and add accessors.
    internal_static_Sysinfo_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_Sysinfo_descriptor,
        new String[] { "TotalMemorySize", "FreeMemorySize", "Txflow", "Rxflow", "TotalDiskSize", "FreeDiskSize", "Uptime", "CpuOccupy", "ProcessState", "CpuNum", "Loadavg", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
