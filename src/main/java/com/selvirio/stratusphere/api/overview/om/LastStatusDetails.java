/*
 * Read-only snapshot of a status report built from JSON by Jackson through annotated constructors:
 * the leaf component entries are created first, then the ComponentStatusesContainer that holds ten
 * of them plus a status array, then the outer object with its general status strings and a
 * high-availability flag. Every component entry has the same shape, a status, details and name
 * string, but each has its own class so each container field is separately typed. All fields are
 * public and final, so callers read them directly and nothing changes after construction.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class LastStatusDetails {



    /**
     * Null when the JSON has no componentStatusesContainer key, so readers must check it before
     * walking into the components.
     */
    public final ComponentStatusesContainer componentStatusesContainer;
    public final String generalStatus;
    /**
     * Primitive, so an absent key gives false under Jackson's default settings rather than null,
     * and absent cannot be told apart from false.
     */
    public final boolean highAvailabilityEnabled;
    /**
     * Taken as raw text; nothing here parses or checks these values, so any string, empty or not,
     * is accepted.
     */
    public final String inline;
    public final String mode;
    public final String state;

    @JsonCreator
    public LastStatusDetails(@JsonProperty("componentStatusesContainer")ComponentStatusesContainer componentStatusesContainer,
     @JsonProperty("generalStatus")String generalStatus,
     @JsonProperty("highAvailabilityEnabled")boolean highAvailabilityEnabled,
     @JsonProperty("inline")String inline,
     @JsonProperty("mode")String mode,
     @JsonProperty("state")String state) {


        // Plain reference copies: the container object is kept as passed, not duplicated.
        this.componentStatusesContainer = componentStatusesContainer;
        this.generalStatus = generalStatus;
        this.highAvailabilityEnabled = highAvailabilityEnabled;
        this.inline = inline;
        this.mode = mode;
        this.state = state;
    }

    /**
     * Groups one entry per component plus the status array; each entry can be null on its own when
     * its key is absent.
     */
    public static final class ComponentStatusesContainer {



        public final Network network;
        public final KeyMaterial keyMaterial;
        public final Interfaces interfaces;
        public final Services services;
        public final DiskSpace diskSpace;
        public final PolicyLoaded policyLoaded;
        public final CapturingTraffic capturingTraffic;
        public final CIDDataCollection cidDataCollection;
        public final SystemIdentity systemIdentity;
        public final SystemModules systemModules;
        /**
         * Elements are the nested Status type, which holds no data, so only the number of array
         * entries is kept.
         */
        public final ComponentStatusesContainer.Status[] statuses;

        /**
         * The array binds to the JSON key "status", singular, even though the field is named
         * statuses.
         */
        @JsonCreator
        public ComponentStatusesContainer(@JsonProperty("network") Network network,
                @JsonProperty("keyMaterial") KeyMaterial keyMaterial,
                @JsonProperty("interfaces") Interfaces interfaces,
                @JsonProperty("services") Services services,
                @JsonProperty("diskSpace") DiskSpace diskSpace,
                @JsonProperty("policyLoaded") PolicyLoaded policyLoaded,
                @JsonProperty("capturingTraffic") CapturingTraffic capturingTraffic,
                @JsonProperty("cidDataCollection") CIDDataCollection cidDataCollection,
                @JsonProperty("systemIdentity") SystemIdentity systemIdentity,
                @JsonProperty("systemModules") SystemModules systemModules, @JsonProperty("status") Status[] statuses) {
            this.network = network;
            this.keyMaterial = keyMaterial;
            this.interfaces = interfaces;
            this.services = services;
            this.diskSpace = diskSpace;
            this.policyLoaded = policyLoaded;
            this.capturingTraffic = capturingTraffic;
            this.cidDataCollection = cidDataCollection;
            this.systemIdentity = systemIdentity;
            this.systemModules = systemModules;
            // Stored by reference, so the array built during deserialization is the one callers
            // read and can write into.
            this.statuses = statuses;
        }

        /**
         * Network and every entry type below share one layout of three strings; they differ only
         * in which container key feeds them.
         */
        public static final class Network {

            public final String status;
            public final String details;
            public final String name;

            /**
             * Any of the three values is null when its key is missing; none of them is required.
             */
            @JsonCreator
            public Network(@JsonProperty("status") String status, @JsonProperty("details") String details,
                           @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        public static final class KeyMaterial {

            public final String status;
            public final String details;
            public final String name;

            @JsonCreator
            public KeyMaterial(@JsonProperty("status") String status, @JsonProperty("details") String details,
                               @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        /**
         * Same three-field entry, bound from the container's interfaces key.
         */
        public static final class Interfaces {

            public final String status;
            public final String details;
            public final String name;

            @JsonCreator
            public Interfaces(@JsonProperty("status") String status, @JsonProperty("details") String details,
                              @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        /**
         * Bound from the services key; its status and details arrive as plain text with no
         * checking.
         */
        public static final class Services {

            public final String status;
            public final String details;
            public final String name;

            @JsonCreator
            public Services(@JsonProperty("status") String status, @JsonProperty("details") String details,
                            @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        public static final class DiskSpace {

            public final String status;
            public final String details;
            public final String name;

            @JsonCreator
            public DiskSpace(@JsonProperty("status") String status, @JsonProperty("details") String details,
                             @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        public static final class PolicyLoaded {

            public final String status;
            public final String details;
            public final String name;

            @JsonCreator
            public PolicyLoaded(@JsonProperty("status") String status, @JsonProperty("details") String details,
                                @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        public static final class CapturingTraffic {

            public final String status;
            public final String details;
            public final String name;

            @JsonCreator
            public CapturingTraffic(@JsonProperty("status") String status, @JsonProperty("details") String details,
                                    @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        /**
         * Bound from the container key cidDataCollection, whose letter case differs from the class
         * name.
         */
        public static final class CIDDataCollection {

            public final String status;
            public final String details;
            public final String name;

            @JsonCreator
            public CIDDataCollection(@JsonProperty("status") String status, @JsonProperty("details") String details,
                                     @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        public static final class SystemIdentity {

            public final String status;
            public final String details;
            public final String name;

            @JsonCreator
            public SystemIdentity(@JsonProperty("status") String status, @JsonProperty("details") String details,
                                  @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        /**
         * Last of the ten entry types; like the rest it keeps status, details and name unchanged.
         */
        public static final class SystemModules {

            public final String status;
            public final String details;
            public final String name;

            @JsonCreator
            public SystemModules(@JsonProperty("status") String status, @JsonProperty("details") String details,
                                 @JsonProperty("name") String name) {
                this.status = status;
                this.details = details;
                this.name = name;
            }
        }

        /**
         * Has no properties; its annotated no-argument constructor lets Jackson create one empty
         * instance per element of the status array.
         */
        public static final class Status {
            @JsonCreator
            public Status() {
            }


        }
    }
}
