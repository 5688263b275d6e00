// Stand-in for the Puru cloud (stubs/cloud), started by `npm --prefix stubs/cloud start`
// (or `node stubs/cloud/start.js`). It runs, on 127.0.0.1 only:
//   - the Firestore emulator (@firestore-emulator/server), holding each data-file hospital's
//     hospital/{code} document with its one allowed computer already taken by another machine;
//   - one HTTP server for the rest: OAuth token endpoint, onboarding and cluster lookups,
//     Slack webhooks, Cloud Storage, the messaging API (WhatsApp and e-mail sends), the
//     Healthcare DICOM stores (STOW-RS, delete study), the cloud status update, and
//     GET /_recorded/<kind> to read back what it was sent.
// It prints the environment the program needs and writes it to run/env.sh. Not the real cloud.
//
// Ports: STANDIN_FIRESTORE_PORT (default 8790), STANDIN_HTTP_PORT (default 8791); 0 picks a free one.
// Data file: STANDIN_DATA (default hospitals.json beside this file).
'use strict';

const fs = require('node:fs');
const path = require('node:path');

const { createApp, json } = require('./lib/http');
const { createRecorder } = require('./lib/recorder');
const { createOAuth } = require('./lib/oauth');
const { startFirestore, seedHospitals } = require('./lib/firestore');

const HOST = '127.0.0.1';
const ROUTES = ['onboarding', 'slack', 'storage', 'signed-urls', 'messaging', 'healthcare', 'status'];

async function main() {
  const dataFile = path.resolve(process.env.STANDIN_DATA || path.join(__dirname, 'hospitals.json'));
  const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
  const runDir = path.join(__dirname, 'run');
  const envFile = path.join(runDir, 'env.sh');
  fs.mkdirSync(runDir, { recursive: true });
  fs.rmSync(envFile, { force: true });

  const { emulator: firestore, port: firestorePort } =
    await startFirestore(HOST, Number(process.env.STANDIN_FIRESTORE_PORT ?? 8790));
  seedHospitals(firestore, data.projectId, data.hospitals);

  const app = createApp();
  const httpPort = await app.listen(Number(process.env.STANDIN_HTTP_PORT ?? 8791), HOST);
  const baseUrl = `http://${HOST}:${httpPort}`;

  const recorder = createRecorder();
  const oauth = createOAuth({ baseUrl, projectId: data.projectId, keyFile: path.join(runDir, 'service-account.json') });
  const ctx = { data, recorder, oauth, baseUrl };
  recorder.mount(app);
  oauth.mount(app);
  for (const name of ROUTES) ctx[name] = require(`./routes/${name}`).mount(app, ctx);
  app.route('GET', '/_state/firestore', (req, res) => json(res, 200, firestore.state.toJSON()));
  app.route('GET', '/_health', (req, res) => json(res, 200, { ok: true }));

  const env = {
    FIRESTORE_EMULATOR_HOST: `${HOST}:${firestorePort}`,
    GOOGLE_APPLICATION_CREDENTIALS: oauth.keyFile,
    // google-auth-library never probes a cloud metadata server.
    NO_GCE_CHECK: 'true',
    PURU_CLOUD_INIT_URL: `${baseUrl}/onboarding/hospital`,
    PURU_CLOUD_CLUSTER_URL: `${baseUrl}/onboarding/cluster`,
    PURU_CLOUD_STORAGE_HOST: baseUrl,
    PURU_SLACK_STARTUP_URL: `${baseUrl}/slack/startup`,
    PURU_SLACK_ERROR_URL: `${baseUrl}/slack/error`,
    PURU_CLOUD_MESSAGING_URL: `${baseUrl}/messaging`,
    PURU_CLOUD_HEALTHCARE_ROOT_URL: `${baseUrl}/`,
    PURU_CLOUD_STATUS_URL: `${baseUrl}/status/updatecloudstatus`,
    // the desktop dashboard's internet and clock checks: any answer with a Date header will do
    PURU_INTERNET_CHECK_URLS: `${baseUrl}/_health`,
  };
  const exports = Object.entries(env).map(([k, v]) => `export ${k}=${v}`).join('\n');
  console.log('# Puru cloud stand-in is running (Ctrl-C stops it). Export these for the program:');
  console.log(exports);
  console.log(`# (also written to ${envFile}; recorded messages: ${baseUrl}/_recorded/<kind>)`);
  fs.writeFileSync(envFile, `${exports}\n`);

  const stop = () => {
    fs.rmSync(envFile, { force: true });
    app.close();
    firestore.stop();
    process.exit(0);
  };
  process.on('SIGINT', stop);
  process.on('SIGTERM', stop);
}

main().catch((err) => {
  console.error('Puru cloud stand-in could not start:', err);
  process.exit(1);
});
