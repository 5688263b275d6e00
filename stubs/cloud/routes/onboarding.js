// Stand-in for the Puru cloud (stubs/cloud): the onboarding lookup (e-mail -> Hospital) and the
// cluster lookup (cluster name -> PropertyCluster) that setup (InitController) posts
// {"key": ...} to, answered from the data file. Not the real cloud.
'use strict';

const { json } = require('../lib/http');

// The fields of com.obridex.realtime.pojo.Hospital; the rest of a data-file entry (city, licence)
// lives in Firestore, not in this answer.
const HOSPITAL_FIELDS = ['name', 'shortName', 'propertyCluster', 'email', 'onlineAllowed',
  'autoUploadModality', 'serverIp', 'dataLocation', 'aeTitle', 'dicomServerPortsCSV', 'onlineApproachType'];

function mount(app, { data, recorder }) {
  // An unknown key answers JSON null: the program reads that as "no hospital".
  app.route('POST', '/onboarding/hospital', (req, res) => {
    const key = String((req.json() || {}).key || '').trim().toLowerCase();
    recorder.record('onboarding', { lookup: 'hospital', key });
    const hospital = data.hospitals.find((h) => h.email.toLowerCase() === key);
    if (!hospital) return json(res, 200, null);
    return json(res, 200, Object.fromEntries(HOSPITAL_FIELDS.map((f) => [f, hospital[f]])));
  });

  app.route('POST', '/onboarding/cluster', (req, res) => {
    const key = String((req.json() || {}).key || '').trim();
    recorder.record('onboarding', { lookup: 'cluster', key });
    const cluster = Object.prototype.hasOwnProperty.call(data.clusters, key) ? data.clusters[key] : null;
    return json(res, 200, cluster);
  });
}

module.exports = { mount };
