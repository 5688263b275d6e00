// Stand-in for the Puru cloud (stubs/cloud): the Firestore emulator (@firestore-emulator/server)
// on 127.0.0.1, and the hospital documents the real cloud would hold for the hospitals of the
// data file. Not the real cloud.
'use strict';

const { ServerCredentials } = require('@grpc/grpc-js');
const { FirestoreServer } = require('@firestore-emulator/server');
const { Write } = require('@firestore-emulator/proto/dist/google/firestore/v1/write');

/** Starts the emulator on host:port (0: a free port); resolves to { emulator, port }. */
async function startFirestore(host, requestedPort) {
  const emulator = new FirestoreServer();
  // FirestoreServer.start() binds every interface; the stand-in binds its gRPC server to the
  // loopback address only.
  const port = await new Promise((resolve, reject) => {
    emulator.server.bindAsync(`${host}:${requestedPort}`, ServerCredentials.createInsecure(),
      (err, bound) => (err ? reject(err) : resolve(bound)));
  });
  return { emulator, port };
}

function timestamp(iso) {
  const ms = Date.parse(iso);
  if (Number.isNaN(ms)) throw new Error(`not a date: ${iso}`);
  return { timestamp_value: { seconds: Math.floor(ms / 1000), nanos: (ms % 1000) * 1e6 } };
}

function string(s) {
  return { string_value: String(s) };
}

/**
 * Writes hospital/{shortName} for every hospital of the data file: its name and city, and the
 * licence fields MachineActivationService reads (max_machines, nucleus_machines) with the
 * computers the data file lists as already activated.
 */
function seedHospitals(emulator, projectId, hospitals) {
  const now = new Date();
  for (const h of hospitals) {
    const machines = (h.machines || []).map((m) => ({
      map_value: {
        fields: {
          fingerprint: string(m.fingerprint),
          name: string(m.name),
          activated_at: timestamp(m.activatedAt),
          last_seen_at: timestamp(m.lastSeenAt),
        },
      },
    }));
    const fields = {
      name: string(h.name),
      email: string(h.email),
      max_machines: { integer_value: h.maxMachines },
      nucleus_machines: { array_value: { values: machines } },
    };
    if (h.city) fields.city = string(h.city);
    emulator.state.writeV1Document(now, Write.fromObject({
      update: {
        name: `projects/${projectId}/databases/(default)/documents/hospital/${h.shortName}`,
        fields,
      },
    }));
  }
}

module.exports = { startFirestore, seedHospitals };
