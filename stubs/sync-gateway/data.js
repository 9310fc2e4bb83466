// Eventor stand-in data set (see /work/shared/DATA.md), made relative to a start day D ("yyyy-mm-dd").
// ev_nwsummit runs D..D+1 (the single-event flavour's singleEventId); ev_devdays ran D-30..D-29.
'use strict';
module.exports = function (D) {
  const day = n => new Date(Date.parse(D + 'T00:00:00Z') + n * 864e5).toISOString().slice(0, 10);
  const ts = (n, hm) => `${day(n)}T${hm}:00.000+0000`;   // venue wall clock written as UTC
  const created = ts(-90, '08:00');
  const NWS = ['ev_nwsummit'], DVD = ['ev_devdays'], PUB = ['public'];
  const doc = (type, _id, channels, props) => ({ _id, type, channels, createdDate: created, ...props });
  const nws = (type, _id, props) => doc(type, _id, NWS, { eventId: 'ev_nwsummit', ...props });

  const talkTypes = [['system', 'System', '#ECEFF1', '#ECEFF1'], ['talk', 'Talk', '#E3F2FD', '#BBDEFB'],
    ['workshop', 'Workshop', '#FFF3E0', '#FFE0B2']].map(([k, title, startColor, finishColor]) =>
    doc('TalkType', 'talktype_' + k, ['TalkTypeChannel', ...PUB], { title, startColor, finishColor, action: k }));

  // [n, day, hh:mm, minutes, stage, talk type, title, speakers]
  const talks = [
    [1, 0, '09:00', 60, 'main', 'system', 'Registration & coffee', []],
    [2, 0, '10:00', 60, 'main', 'talk', 'Keynote: Offline-first, for real', ['maya']],
    [3, 0, '11:15', 45, 'main', 'talk', 'Sync conflicts without tears', ['jonas', 'aiko']],
    [4, 0, '10:00', 120, 'lab', 'workshop', 'Workshop: Building a sync layer', ['liam']],
    [5, 0, '12:30', 60, 'main', 'system', 'Lunch', []],
    [6, 0, '13:30', 45, 'lab', 'talk', 'Fast lists on slow phones', ['aiko']],
    [7, 0, '14:30', 45, 'main', 'talk', 'Designing for bad networks', ['maya']],
    [8, 0, '16:00', 90, 'main', 'talk', 'Panel: The next five years of mobile', ['jonas', 'liam']],
    [9, 1, '09:00', 30, 'main', 'system', 'Doors open', []],
    [10, 1, '09:30', 45, 'main', 'talk', 'Push notifications done right', ['jonas']],
    [11, 1, '10:00', 120, 'lab', 'workshop', 'Workshop: Testing Android apps', ['liam']],
    [12, 1, '12:30', 60, 'main', 'system', 'Lunch', []],
    [13, 1, '13:30', 45, 'main', 'talk', 'Accessibility is a feature', ['aiko']],
    [14, 1, '14:30', 60, 'lab', 'talk', 'Lightning talks', []],
    [15, 1, '16:30', 60, 'main', 'talk', 'Closing keynote: Ship it, then sync it', ['maya']],
  ].map(([n, d, hm, duration, stage, tt, title, sp]) => nws('Talk', 'talk_nws_' + String(n).padStart(2, '0'), {
    title, start: ts(d, hm), duration, stageId: 'stage_nws_' + stage, talkTypeId: 'talktype_' + tt,
    speakerIds: sp.map(s => 'speaker_nws_' + s), description: tt === 'system' ? '' : `<p>${title}.</p>` }));

  const speakers = [['maya', 'Maya Lindqvist', 'Principal Engineer, Fjordsoft', 'Norway'],
    ['jonas', 'Jonas Weber', 'Android Lead, Northbank', 'Germany'],
    ['aiko', 'Aiko Tanaka', 'UX Engineer, Pixelforge', 'Japan'],
    ['liam', "Liam O'Connor", 'Developer Advocate, Lumen Labs', 'Ireland'],
  ].map(([k, name, title, country]) => nws('Speaker', 'speaker_nws_' + k, {
    name, title, country, description: `<p>${name} builds apps that work offline.</p>`, imageId: 'img_speaker_nws_' + k,
    talkIds: talks.filter(t => t.speakerIds.includes('speaker_nws_' + k)).map(t => t._id) }));

  return [
    ...talkTypes,
    doc('Event', 'ev_nwsummit', [...NWS, ...PUB], { title: 'Northwind Mobile Summit', published: true,
      startDay: day(0), endDay: day(1), imageId: 'img_ev_nwsummit_logo', mapId: 'map_nws', twitterTag: '#NWSummit',
      description: '<p>Two days of talks and workshops on offline-first mobile apps. ' +
        'Programme at <a href="https://summit.example.org/programme">summit.example.org</a>.</p>',
      relatedObjects: { Talk: true, Speaker: true, Sponsor: true, Exhibitor: true, NewsFeed: true, Stage: true, Group: true, FeedBack: true },
      talkIds: talks.map(t => t._id) }),
    doc('Map', 'map_nws', [...NWS, ...PUB], { eventId: 'ev_nwsummit', imageId: 'img_map_nws_floorplan',
      address: 'Harbour Congress Centre, Kaiplatz 1, 20457 Hamburg', latitude: '53.5413', longitude: '9.9841' }),
    nws('Day', 'day_nws_1', { date: day(0), stageIds: ['stage_nws_main', 'stage_nws_lab'] }),
    nws('Day', 'day_nws_2', { date: day(1), stageIds: ['stage_nws_main', 'stage_nws_lab'] }),
    nws('Stage', 'stage_nws_main', { title: 'Main Hall', orderPlace: 1, startColor: '#42A5F5', finishColor: '#1565C0' }),
    nws('Stage', 'stage_nws_lab', { title: 'Workshop Room', orderPlace: 2, startColor: '#66BB6A', finishColor: '#2E7D32' }),
    ...talks, ...speakers,
    nws('Group', 'group_nws_gold', { title: 'Gold sponsors', priority: 1 }),
    nws('Group', 'group_nws_silver', { title: 'Silver sponsors', priority: 2 }),
    ...[['fjordsoft', 'Fjordsoft', 'gold'], ['northbank', 'Northbank', 'gold'], ['pixelforge', 'Pixelforge', 'silver']]
      .map(([k, name, g]) => nws('Sponsor', 'sponsor_nws_' + k, { name, groupId: 'group_nws_' + g,
        url: `https://${k}.example.com`, description: `<p>${name} supports the summit.</p>`, imageId: 'img_sponsor_nws_' + k })),
    ...[['lumen', 'Lumen Labs', 'Offline sync SDKs.'], ['tidepool', 'Tidepool Devices', 'Rugged test phones, booth 12.']]
      .map(([k, name, text]) => nws('Exhibitor', 'exhibitor_nws_' + k, { name,
        url: `https://${k}.example.com`, description: `<p>${text}</p>`, imageId: 'img_exhibitor_nws_' + k })),
    nws('NewsFeed', 'news_nws_001', { title: 'Full programme published', createDate: ts(-10, '10:00'),
      createdDate: ts(-10, '10:00'), link: 'https://summit.example.org/programme', imageId: 'img_news_nws_001',
      text: '<p>All talks and workshops are now in the schedule.</p>' }),
    nws('NewsFeed', 'news_nws_002', { title: 'Doors open at 9:00', createDate: ts(-1, '18:00'),
      createdDate: ts(-1, '18:00'), link: 'https://summit.example.org/venue', imageId: 'img_news_nws_002',
      text: '<p>Registration is in the foyer of the Main Hall. See https://summit.example.org/venue</p>' }),

    doc('Event', 'ev_devdays', [...DVD, ...PUB], { title: 'DevDays Oslo', published: true,
      startDay: day(-30), endDay: day(-29), imageId: 'img_ev_devdays_logo', mapId: 'map_dvd', twitterTag: '#DevDaysOslo',
      description: '<p>A community meetup for mobile developers.</p>', relatedObjects: { Talk: true, Speaker: true } }),
    doc('Map', 'map_dvd', [...DVD, ...PUB], { eventId: 'ev_devdays', address: 'Kulturhuset, Youngstorget 3, 0181 Oslo',
      latitude: '59.9149', longitude: '10.7496' }),
    doc('Day', 'day_dvd_1', DVD, { eventId: 'ev_devdays', date: day(-30), stageIds: ['stage_dvd_main'] }),
    doc('Stage', 'stage_dvd_main', DVD, { eventId: 'ev_devdays', title: 'Main Stage', orderPlace: 1,
      startColor: '#AB47BC', finishColor: '#6A1B9A' }),
    doc('Talk', 'talk_dvd_01', DVD, { eventId: 'ev_devdays', title: 'Kotlin coroutines in practice',
      start: ts(-30, '10:00'), duration: 45, stageId: 'stage_dvd_main', talkTypeId: 'talktype_talk', speakerIds: [] }),
    doc('Talk', 'talk_dvd_02', DVD, { eventId: 'ev_devdays', title: 'Lunch', start: ts(-30, '12:00'),
      duration: 60, stageId: 'stage_dvd_main', talkTypeId: 'talktype_system', speakerIds: [] }),
  ];
};
